/*
 * Recognizes the blank line that ends an HTTP header: a line of exactly two bytes, CR then LF,
 * with nothing else.
 */
package ru.zalsavio.storage.processor;

/**
 * Обработчик окончания HTTP заголовка
 */
public class EndHeaderHandler implements LineHandler {

    private static final byte[] cr_lf = new byte[]{0xD, 0xA};

    @Override
    public boolean handle(byte[] line, int length) {
        if (length != cr_lf.length) return false;
        for (int i = 0; i < cr_lf.length; i++) {
            if (line[i] != cr_lf[i]) return false;
        }

        return true;
    }
}
