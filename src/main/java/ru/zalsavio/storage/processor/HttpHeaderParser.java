package ru.zalsavio.storage.processor;

/**
 * Парсер HTTP Headers, использует content-length и status-code
 */
public class HttpHeaderParser {

    /**
     * Order matters: status line, then Content-Length, then the blank line. Each must match before
     * the next is tried, except that after the status line the blank line always ends the header.
     */
    private LineHandler[] handlers = new LineHandler[]{new ResponseStatusHandler(this), new ContentLengthHandler(this),
            new EndHeaderHandler()};

    private LineHandler currentHandler;
    private int index = 0;

    private boolean headerParsed;

    int statusCode;
    int contentLength;

    public HttpHeaderParser() {
    }

    public void process(byte[] line, int length) {
        // After all handlers have matched, reset() must be called before parsing another response.
        if (index == handlers.length)
            throw new RuntimeException("The http header processor is exhausted, before use please call reset() method");

        // Lines that do not match, such as other headers, are skipped, and the same handler waits
        // for the next line.
        if (currentHandler.handle(line, length)) {
            index++;
        } else if (index > 0 && handlers[handlers.length - 1].handle(line, length)) {
            // No Content-Length came, as in a 204 or a chunked reply: the length stays -1.
            index = handlers.length;
        }

        if (index == handlers.length) {
            headerParsed = true;
            return;
        }

        currentHandler = handlers[index];
    }

    public void reset() {
        headerParsed = false;
        // -1 marks a value that has not been parsed yet.
        statusCode = -1;
        contentLength = -1;
        index = 0;
        // reset() must also run before the first process() call, because it sets the first
        // handler.
        currentHandler = handlers[index];
    }

    public boolean isParsed() {
        return headerParsed;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getContentLength() {
        return contentLength;
    }
}
