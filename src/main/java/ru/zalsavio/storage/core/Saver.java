/*
 * Uploads content to one storage server with PUT, discards the response body and exposes the
 * status through getResponseStatusCode.
 */
package ru.zalsavio.storage.core;

import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;

class Saver extends FileStorageTemplate {
	public Saver(FileStorageInetAddress address, Settings settings) {
		super(address, settings);
	}

	@Override
	protected String getName() {
		return "write";
	}

	@Override
	protected void perform(int timeout) throws FileStorageTimeoutException, FileStorageNetworkException, FileStorageServerException {
		request.put(os, resource, hostAsByteArray, content);
		// The return value is ignored. The caller judges success by the status code, and codes
		// other than 200, 201, 204 and 404 already throw inside read.
		response.read(socket, is, address.getHostName(), timeout);
	}
	
	public int getResponseStatusCode() {
		return response.getStatusCode();
	}

}
