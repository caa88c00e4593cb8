package ru.zalsavio.storage.processor;

/**
 * Receives one header line including its trailing CRLF; length is the number of bytes used in
 * line.
 */
public interface LineHandler {

    /**
     * Обработчик строки заголовка
     * @param line
     * @param length
     * @return true если строка была распарсена, false во всех других случаях
     */
    boolean handle(byte[] line, int length);
}
