/*
 * Fetches one resource with GET from the address it was built with and leaves the response body in
 * content.
 */
package ru.zalsavio.storage.core;

import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;

public class Loader extends FileStorageTemplate {

	public Loader(FileStorageInetAddress address, Settings settings) {
		super(address, settings);
	}

	@Override
	protected String getName() {
		return "read";
	}

	@Override
	protected void perform(int timeout) throws FileStorageTimeoutException, FileStorageNetworkException, FileStorageServerException {
		// Cleared first so a failed attempt never leaves the previous file's bytes. After a 404
		// the response read returns null, so content stays null.
		content = null;
		request.get(os, resource, hostAsByteArray);
		content = response.read(socket, is, address.getHostName(), timeout);
	}
}
