/*
 * Read access to a loaded file as bytes, length or a stream.
 */
package ru.zalsavio.storage.core;

import java.io.DataInputStream;

public interface FSFile {
	@Deprecated DataInputStream getContent();
	int getLength();
	byte[] getBytes();
}
