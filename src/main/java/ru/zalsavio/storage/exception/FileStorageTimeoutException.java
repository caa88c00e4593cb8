package ru.zalsavio.storage.exception;

/**
 * Возникает, если сервер не ответил за отведенное время
 */
public class FileStorageTimeoutException extends RuntimeException {

    /**
     * Unchecked, so WebDavStorage.storeFile can rethrow it while declaring only
     * FileStorageSaveException.
     */
    public FileStorageTimeoutException(String message) {
        super(message);
    }
}
