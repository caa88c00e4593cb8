/*
 * Checked exception for configuration-file problems; its four constructors only forward an
 * optional message and cause to Exception, so callers must catch or declare it.
 */
package ru.zalsavio.storage.exception;

/**
 * Возникает при проблемах с конфигурациоными файлами
 */
public class FileStorageConfigurationException extends Exception {

    public FileStorageConfigurationException() {
    }

    public FileStorageConfigurationException(String message) {
        super(message);
    }

    public FileStorageConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileStorageConfigurationException(Throwable cause) {
        super(cause);
    }
}
