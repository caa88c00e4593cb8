/*
 * Checked exception for a server reply with an unexpected status; its constructors forward a
 * message and cause to Exception.
 */
package ru.zalsavio.storage.exception;

/**
 * Возникает при получении ответа от сервера, отличного от 200/201
 */
public class FileStorageServerException extends Exception {

    public FileStorageServerException() {
    }

    public FileStorageServerException(String message) {
        super(message);
    }

    /**
     * Formats the message, e.g. ("Status %d", 500) gives "Status 500"; a single Throwable argument
     * selects the (String, Throwable) constructor instead.
     */
    public FileStorageServerException(String message, Object... args) {
        super(String.format(message, args));
    }

    public FileStorageServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStorageServerException(Throwable cause) {
        super(cause);
    }

}
