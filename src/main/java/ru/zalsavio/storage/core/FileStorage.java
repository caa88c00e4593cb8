/*
 * Contract for a closable storage that saves a file under a name, from a stream or from bytes, and
 * loads a file by name. Each call is bounded by a timeout in milliseconds.
 */
package ru.zalsavio.storage.core;

import java.io.Closeable;
import java.io.InputStream;

import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageSaveException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;

public interface FileStorage extends Closeable {
	void storeFile(String fileName, InputStream content, int timeout) throws FileStorageSaveException;
	
	void storeFile(String fileName, byte[] content, int timeout) throws FileStorageSaveException;
	
	/**
	 * Loading reports timeouts, network faults and server faults as separate exceptions, so
	 * callers can react to each.
	 */
	FSFile loadFile(String resource, int timeout) throws FileStorageTimeoutException, FileStorageNetworkException, 
			FileStorageServerException;
}
