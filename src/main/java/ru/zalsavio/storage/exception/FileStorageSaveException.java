/*
 * Checked exception for failures while saving a file; its constructors only forward an optional
 * message and cause to Exception.
 */
package ru.zalsavio.storage.exception;

/**
 * Возникает при проблемах с сохранением файла
 */
public class FileStorageSaveException extends Exception {

    public FileStorageSaveException() {
    }

    public FileStorageSaveException(String message) {
        super(message);
    }

    public FileStorageSaveException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStorageSaveException(Throwable cause) {
        super(cause);
    }
}
