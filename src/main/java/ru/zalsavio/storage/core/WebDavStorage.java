/*
 * Pooled storage handle. Reads go to one balancer address through a single Loader, and writes go
 * to every configured storage address through one Saver each. A write counts a server as saved on
 * 201 or 204 and succeeds when a strict majority of servers saved; a timeout aborts the write at
 * once. Each instance keeps its own open connections and returns itself to the pool on close, and
 * the pool factory closes those connections when it destroys the instance.
 */
package ru.zalsavio.storage.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ListIterator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageSaveException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;

public class WebDavStorage implements FileStorage {
	private static final Logger log = LoggerFactory.getLogger(WebDavStorage.class);

	/**
	 * Пул, в котором хранится данная инстанция
	 */
	private GenericObjectPool pool;
	/**
	 * Загрузчик для файлов.
	 */
	private Loader loader;
	/**
	 * Заливщик файлов. Для каждого хранилища свой
	 */
	private Saver[] savers;
	
	WebDavStorage(GenericObjectPool pool, Settings settings) {
		loader = new Loader(settings.getBalancerAddress(), settings);
		// One saver per storage address, in list order.
		savers = new Saver[settings.getStorageAddresses().size()];
		ListIterator<FileStorageInetAddress> i = settings.getStorageAddresses().listIterator();
		while (i.hasNext()) {
			// nextIndex is read before next advances, so each saver lands at its address's index.
			savers[i.nextIndex()] = new Saver(i.next(), settings);
		}
		this.pool = pool;
	}

	@Override
	public void storeFile(String fileName, byte[] content, int timeout) throws FileStorageSaveException {
		int saversAmount = savers.length;
		int created = 0, rewrited = 0;
		for (Saver saver : savers) {
			try {
				saver.setContent(content);
				saver.setResource(fileName);
				// Execute may retry; afterwards the status is that of the last response read.
				saver.execute(timeout);
				switch (saver.getResponseStatusCode()) {
				case WebDavResponse.StatusCodes.CREATED: created++; break;
				case WebDavResponse.StatusCodes.NO_CONTENT: rewrited++; break;
				default: 
					log.error(String.format("Recieved unexpected http status code %d from the %s server. The file \"%s\" wasn't saved.", saver.getResponseStatusCode(), saver.getAddress().getHostPort(), fileName));
					break;
				}
			} catch (FileStorageTimeoutException fste) {
				// A timeout on any server ends the loop, so the servers after it are not written.
				throw fste;
			} catch (Exception e)  {
				// Other failures are only logged and count as a missed save.
				log.error("An error on save operation", e);
			} 
		}
		
		if (saversAmount == rewrited + created) {
			return;
		}
		
		// Strict majority: 3 servers need 2 and 4 need 3. With no savers the all-saved check above
		// already returned.
		int minimumSaves = saversAmount / 2 + 1;
		if (created + rewrited < minimumSaves) {
			throw new FileStorageSaveException(String.format("Couldn't write file: \"%s\". Expected at least %d saves, got %d.", fileName, minimumSaves, created + rewrited));
		} 
	}
	
	@Override
	public void storeFile(String fileName, InputStream content, int timeout) throws FileStorageSaveException {
		// Checked before the stream is read, so a bad timeout leaves the stream untouched.
		if (timeout <= 0) throw new IllegalArgumentException("The timeout value can't be less or equal zero.");
		byte[] contentAsByteArray;
		try {
			// Reads the whole stream into memory; the stream is not closed here.
			contentAsByteArray = IOUtils.toByteArray(content);  
		} catch (IOException ioe) {
			throw new FileStorageSaveException(String.format("Can't read content of file %s", fileName));
		}
		storeFile(fileName, contentAsByteArray, timeout);
	}

	@Override
	public FSFile loadFile(String resource, int timeout) throws FileStorageTimeoutException, FileStorageNetworkException, FileStorageServerException {
		if (timeout <= 0) throw new IllegalArgumentException("The timeout value can't be less than or equal to zero.");
		loader.setResource(resource);
		loader.execute(timeout);
		// A 404 leaves content null and gives null here. Otherwise the loader's array is handed to
		// WebDavFile without a copy.
		if (loader.content == null) return null;
		return new WebDavFile(loader.content);
	}

	@Override
	public void close() throws IOException {
		try {
			// Returns this instance with its sockets still open, so the next borrower reuses the
			// connections.
			pool.returnObject(this);
		} catch (Exception e) {
			throw new IOException("Can't return WebDavStorage instance into the pool", e);
		}
	}

	/**
	 * Closes all open connections of the loader and the savers.
	 * Used when the instance is destroyed by the pool.
	 */
	void releaseConnections() {
		// Each template closes its own socket, if one is open.
		loader.releaseSocket();
		for (Saver saver : savers) {
			saver.releaseSocket();
		}
	}

}
