/*
 * Base for one request-response exchange with a single server over a socket kept open between
 * calls. A caller sets the resource or content, then execute opens the socket if needed and calls
 * perform. Perform writes through the shared WebDavRequest and reads through the shared
 * WebDavResponse, and results stay in content or in the response. Socket, streams and buffers are
 * plain instance fields with no locking, so one instance serves one thread at a time.
 */
package ru.zalsavio.storage.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;
import ru.zalsavio.storage.util.Utils;

public abstract class FileStorageTemplate {
	public static final Logger log = LoggerFactory.getLogger(FileStorageTemplate.class);

	/**
	 * Read once from settings at construction and used as the attempt limit.
	 */
	private int trialNumber;
	protected final byte[] hostAsByteArray;
	protected final FileStorageInetAddress address;
	protected String resource;
	protected byte[] content;
	protected Socket socket;
	protected BufferedInputStream is;
	protected BufferedOutputStream os;
	protected WebDavRequest request;
	protected WebDavResponse response;

	public FileStorageTemplate(FileStorageInetAddress address, Settings settings) {
		trialNumber = settings.getTrialNumber();
		this.address = address;
		// Host name bytes in the platform charset, written into the Host header of every request.
		hostAsByteArray = this.address.getHostName().getBytes();
		request = new WebDavRequest();
		response = new WebDavResponse(settings);
	}
	
	public void setResource(String resource) {
		this.resource = resource;
	}
	
	public void setContent(byte[] content) {
		this.content = content;
	}
	
	public byte[] getContent() {
		return content;
	}
	
	
	public FileStorageInetAddress getAddress() {
		return address;
	}

	
	/**
	 * Reuses an open socket; otherwise it connects with a 100 ms connect timeout and wraps the
	 * streams in buffers. The 100 ms read timeout set here is replaced by WebDavResponse before
	 * each read. If connect fails, the unconnected socket stays in the field and execute's finally
	 * block closes and clears it.
	 */
	private void openSocket() throws FileStorageNetworkException {
		if (socket != null) return;
		try {
			socket = new Socket();
			socket.setReuseAddress(true);
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			socket.setSendBufferSize(8192);
			socket.setReceiveBufferSize(8192);	
			socket.setSoTimeout(100);
			socket.connect(address, 100);
			is = new BufferedInputStream(socket.getInputStream());
			os = new BufferedOutputStream(socket.getOutputStream());
		} catch (Exception e) {
			throw new FileStorageNetworkException(String.format("An error occurred while the %s operation was being borrowed the socket from the pool", getName()), e);
		}
		
	}
	
	/**
	 * Runs perform up to trialNumber times; with zero or less nothing runs. A timeout propagates
	 * at once without retry. Other failures close the socket, sleep 10 ms times the attempt number
	 * (10, 20, 30...) and retry. The last failure is thrown as is when it is a
	 * FileStorageServerException, otherwise wrapped in FileStorageNetworkException. After
	 * success the socket stays open for the next call.
	 */
	public final void execute(int timeout) throws FileStorageNetworkException, FileStorageTimeoutException, FileStorageServerException {
		int attempt = 0;
		
		/**
		 * Операция выполняется не более trialNumber раз
		 */
		while (attempt++ < trialNumber) {
			boolean operationFailed = false;
			try {
				openSocket();
				perform(timeout);
				// Success leaves operationFailed false, so the finally block keeps the connection
				// for the next call.
				break;
			} catch (FileStorageTimeoutException fste) {
				operationFailed = true;
				// не идем на ребилд (попытаться еще раз провести операцию), если произошел таймаут
				throw fste;
			} catch (Exception ioe) {
				operationFailed = true;
				if (attempt < trialNumber) {
					/**
					 * чуть подождали перед следующей попыткой
					 */
					long sleepTime = 10 * attempt;
					if (log.isDebugEnabled()) {
						log.debug(String.format("The %d of %d attempts to perform the %s operation for the file %s%s was fail, cause:\n\t%s", attempt + 1, trialNumber, getName(), address.getHostPort(), resource, Utils.extractMessageWithCause(ioe)));
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ie) {
						log.warn("The filestorage's thread was interrupted");
						// Restores the interrupt flag; the retry loop still goes on to the next
						// attempt.
						Thread.currentThread().interrupt();
					}
				} else {
					if (ioe instanceof FileStorageServerException) throw (FileStorageServerException) ioe;
					throw new FileStorageNetworkException(String.format("The %s operation for the file %s%s was fail, cause:\n\t%s", getName(), address.getHostPort(), resource, Utils.extractMessageWithCause(ioe)), ioe);
				}
			} finally {
				// Any failure, including a timeout, drops the socket, so the next attempt or call
				// starts on a fresh connection instead of a stream that may hold part of a
				// response.
				if (operationFailed) releaseSocket();
			}			
		}
	}
	
	/**
	 * Package-private so WebDavStorage can drop connections when the pool destroys it. With no
	 * socket it does nothing, and closing the socket also closes the buffered streams built on it.
	 */
	void releaseSocket() {
		if (socket == null)
			return;
		
		try {
			socket.close();
		} catch (IOException ioe) {
			log.error(String.format("An error occurred on attempt to invalidate socket for the host:%s", address.getHostPort()), ioe);
		}
		socket = null;
	}
	
	/**
	 * Sends one request on os and reads its full response from is. The exception type it throws
	 * decides whether execute retries.
	 */
	protected abstract void perform(int timeout) throws FileStorageTimeoutException, FileStorageNetworkException, FileStorageServerException;
	protected abstract String getName();
}
