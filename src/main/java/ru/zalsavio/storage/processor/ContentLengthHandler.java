package ru.zalsavio.storage.processor;

/**
 * Обрабатывает значение Content-Length, записывает в парсер, если содержащаяся строка является Content-Length
 */
public class ContentLengthHandler implements LineHandler {

    private static final byte[] content_length_as_byte_array = "Content-Length: ".getBytes();

    private HttpHeaderParser parser;

    public ContentLengthHandler(HttpHeaderParser parser) {
        this.parser = parser;
    }

    @Override
    public boolean handle(byte[] line, int length) {

        // At least one byte must follow the prefix. The match is case-sensitive and needs exactly
        // one space.
        if (length <= content_length_as_byte_array.length) return false;

        //check if it is content length
        for (int i = 0; i < content_length_as_byte_array.length; i++) {
            if (line[i] != content_length_as_byte_array[i]) return false;
        }

        //parse text as number, trailing CRLF excluded
        int contentLength = 0;
        // Digits lie between the prefix and the trailing CRLF. For example, "Content-Length:
        // 42\r\n" has length 20, so 20-16-2=2 digits.
        int numberLength = length - content_length_as_byte_array.length - 2;
        for (int i = content_length_as_byte_array.length; i < length - 2; i++) {
            int digit = Character.digit(line[i], 10);
            // Each digit is weighted by a descending power of ten: 4*10 + 2*1 = 42.
            contentLength += digit * (int) Math.pow(10, --numberLength);
        }

        parser.contentLength = contentLength;

        return true;
    }
}
