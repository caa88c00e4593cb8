/*
 * Wraps a byte array as an FSFile without copying it.
 */
package ru.zalsavio.storage.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class WebDavFile implements FSFile {
	private byte[] content;
	private DataInputStream dis;

	public WebDavFile(byte[] content) {
		this.content = content;
	}

	@Override
	public DataInputStream getContent() {
		// Created once and shared, so repeated calls continue from wherever the last reader
		// stopped.
		if (dis == null) {
			dis = new DataInputStream(new ByteArrayInputStream(content));
		}
		return dis;
	}

	@Override
	public byte[] getBytes() {
		return content;
	}

	@Override
	public int getLength() {
		// Length of the wrapped array.
		return content.length;
	}
}
