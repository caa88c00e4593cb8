/*
 * Socket address that also keeps its port as text and builds a cached "host:port" string for log
 * and error messages.
 */
package ru.zalsavio.storage.core;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Адрес соединения. 
 * акцентирует внимание на том, что это адрес для соединения, а не клиента.
 */
public class FileStorageInetAddress extends InetSocketAddress {
	private String stringPort;
	private String hostPort;

	public FileStorageInetAddress(int port) {
		super(port);
		stringPort = Integer.toString(port);
	}
	
	public FileStorageInetAddress(InetAddress addr, int port) {
		super(addr, port);
		stringPort = Integer.toString(port);
	}

	public FileStorageInetAddress(String hostname, int port) {
		super(hostname, port);
		stringPort = Integer.toString(port);
	}
	
	public String getPortAsString() {
		return stringPort;
	}
	
	public String getHostPort() {
		// Built on the first call and reused afterwards. getHostName may do a reverse lookup when
		// the address was given as an IP.
		if (hostPort == null) {
			hostPort = getHostName() + ":" + getPortAsString(); 
		}
		return hostPort;
	}
}
