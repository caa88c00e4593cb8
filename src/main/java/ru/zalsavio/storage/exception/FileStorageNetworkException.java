/*
 * Network failure while working with the binary storage, made an IOException subtype so any
 * existing IOException handler also catches it.
 */
package ru.zalsavio.storage.exception;

import java.io.IOException;

/**
 * Возникает при появлении сетевых ошибок в процессе работы с Binary Storage
 */
public class FileStorageNetworkException extends IOException {

    /**
     * Fixed message text for timeout failures, public so every caller can report timeouts the same
     * way.
     */
    public static final String TIMEOUT_EXCEPTION_TEXT = "Timeout has been reached.";

    public FileStorageNetworkException() {
    }

    public FileStorageNetworkException(String message) {
        super(message);
    }

    public FileStorageNetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStorageNetworkException(Throwable cause) {
        super(cause);
    }
}
