/*
 * Writes raw HTTP/1.1 GET and PUT requests straight onto a socket stream, built from prebuilt byte
 * fragments with Keep-Alive and Host headers. Both methods flush at the end, so the whole request
 * is sent before the caller reads the response. IO failures come out as
 * FileStorageNetworkException.
 */
package ru.zalsavio.storage.core;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.exception.FileStorageNetworkException;

/**
 * Формирует стандартные представления webdav запросов
 *
 */
public class WebDavRequest {
	private static final Logger log = LoggerFactory.getLogger(WebDavRequest.class);

	private static final byte[] get = "GET ".getBytes();
	private static final byte[] put = "PUT ".getBytes();
	/**
	 * Ends the request line and starts the headers; the host bytes are written right after it.
	 */
	private static final byte[] protocol_keep_alive_host = " HTTP/1.1\r\nConnection:Keep-Alive\r\nHost:".getBytes();
	private static final byte[] header_end_marker = "\r\n\r\n".getBytes();
	private static final byte[] crlf_content_length = "\r\nContent-Length: ".getBytes();
	private static final byte[] crlf_content_type_octet_stream_crlf_crlf = "\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes();
	private static final byte slash = '/';
	
	/**
	 * Example: resource "a/b.txt" and host "h" give "GET /a/b.txt HTTP/1.1",
	 * "Connection:Keep-Alive", "Host:h" and then an empty line, with no body or length.
	 */
	public void get(OutputStream writer, String resource, byte[] host) throws FileStorageNetworkException {
		try {
			writer.write(get);
			writeResource(writer, resource);
			writer.write(protocol_keep_alive_host);
			writer.write(host);
			writer.write(header_end_marker);
			writer.flush();
		} catch (IOException e) {
			throw new FileStorageNetworkException("Can't send GET request to the server");
		}
	}
	
	public void put(OutputStream writer, String resource, byte[] host, byte[] content) throws FileStorageNetworkException {
		try {
			writer.write(put);
			writeResource(writer, resource);
			writer.write(protocol_keep_alive_host);
			writer.write(host);
			writer.write(crlf_content_length);
			// The decimal byte count of the whole body, written before the blank line that ends
			// the headers.
			writer.write(Integer.toString(content.length).getBytes());
			writer.write(crlf_content_type_octet_stream_crlf_crlf);
			writer.write(content);
			writer.flush();
		} catch (IOException ioe) {
			throw new FileStorageNetworkException("Can't send PUT request to the server", ioe);
		}
	}
	
	private static void writeResource(OutputStream writer, String resource) throws IOException {
		// Adds a leading slash when one is missing. An empty resource throws
		// StringIndexOutOfBoundsException, which is not caught here.
		if (resource.charAt(0) != '/') {
			writer.write(slash);
		}
		// Written in the platform charset with no URL encoding.
		writer.write(resource.getBytes());
	}
}
