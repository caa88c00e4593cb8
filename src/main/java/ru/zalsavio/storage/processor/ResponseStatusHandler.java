/*
 * Matches an HTTP/1.1 status line and stores its three-digit status code in the shared parser,
 * which returns it through getStatusCode.
 */
package ru.zalsavio.storage.processor;

/**
 * Обрабатывает код статуса ответа, записывает в парсер, если строка является StatusCode
 */
public class ResponseStatusHandler implements LineHandler {

    private static final byte[] protocol_as_byte_array = "HTTP/1.1".getBytes();

    private HttpHeaderParser parser;

    public ResponseStatusHandler(HttpHeaderParser parser) {
        this.parser = parser;
    }

    @Override
    public boolean handle(byte[] line, int length) {

        if (length < protocol_as_byte_array.length) return false;

        // Only the protocol prefix is compared; the digits are then read at fixed offsets 9 to 11,
        // so "HTTP/1.1 404 Not Found" gives 4*100+0*10+4 = 404.
        for (int i = 0; i < protocol_as_byte_array.length; i++) {
            if (line[i] != protocol_as_byte_array[i]) return false;
        }

        //HTTP/1.1 200 OK\r\n
        int status = Character.digit(line[9], 10) * 100 + Character.digit(line[10], 10) * 10
                + Character.digit(line[11], 10);

        parser.statusCode = status;

        return true;
    }

}
