/*
 * Mutable holder for connection and pool settings, together with the property key names that
 * SettingsFactory reads from its input map. SettingsFactory fills it through the setters;
 * readBufferSize and maxHeaderLineLength have no setters and keep their initial values. Address
 * lists can be replaced whole or grown one entry at a time, and getBalancerAddress reduces the
 * balancer list to a single entry.
 */
package ru.zalsavio.storage.cfg;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.core.FileStorageInetAddress;

public final class Settings {

	private static final Logger LOG = LoggerFactory.getLogger(Settings.class);

	/**
	 * Both address keys hold a space- or comma-separated list of host or host:port entries, parsed
	 * by SettingsFactory.
	 */
	public static final String STORAGE_ADDRESSES = "filestorage.storageaddresses";
	public static final String BALANCER_ADDRESSES = "filestorage.balanceraddresses";
	public static final String TIMEOUT = "filestorage.timeout";
	public static final String SO_TIMEOUT = "filestorage.sotimeout";
	public static final String MAX_POOL_SIZE = "filestorage.maxPoolSize";
	public static final String VALIDATION_URI = "filestorage.validationURI";
	public static final String TRIAL_NUMBER = "filestorage.gettingSocketTrialNumber";
	
	/**
	 * The three keys below are optional in the input; SettingsFactory supplies defaults when they
	 * are absent.
	 */
	public static final String MIN_POOL_SIZE = "filestorage.minPoolSize";
	public static final String MAX_POOL_WAIT = "filestorage.maxPoolWait";
	public static final String MIN_EVICTABLE_IDLE_TIME = "filestorage.minEvictableIdleTime";
	
	
	/**
	 * Null until set or first added to; the setter stores the caller's list reference, so later
	 * changes to that list show here.
	 */
	private List<FileStorageInetAddress> storageAddresses;
	
	private List<FileStorageInetAddress> balancerAddresses;
	
	private int timeout;
	private int soTimeout;
	private String protocol;
	private String validationURI;
	private int maxPoolSize;
	private int minPoolSize;
	private String initPoolSize;
	private int trialNumber;
	/**
	 * 2*1024 = 2048; with no setter, this and maxHeaderLineLength keep these values for the life
	 * of the object.
	 */
	private int readBufferSize = 2*1024;
	private int maxHeaderLineLength = 1024;
	
	private long maxPoolWait;
	private long minEvictableIdleTime;
	
	public void setStorageAddresses(List<FileStorageInetAddress> fileStorageInetAddresses) {
		this.storageAddresses = fileStorageInetAddresses;
	}
	
	/**
	 * Creates the list lazily on the first add; after a setter call, entries are appended to the
	 * list that was passed in.
	 */
	public void addStorageAddress(FileStorageInetAddress fileStorageInetAddress) {
		if (this.storageAddresses == null) {
			this.storageAddresses = new ArrayList<FileStorageInetAddress>();
		}
		this.storageAddresses.add(fileStorageInetAddress);
	}
	
	public List<FileStorageInetAddress> getStorageAddresses() {
			return storageAddresses;
	}
	
	public List<FileStorageInetAddress> getBalancerAddresses() {
		return balancerAddresses;
	}
	
	public void setBalancerAddresses(List<FileStorageInetAddress> balancerAddresses) {
		this.balancerAddresses = balancerAddresses;
	}
	
	public void addBalancerAddress(FileStorageInetAddress balancerAddress) {
		if (this.balancerAddresses == null) {
			this.balancerAddresses = new ArrayList<FileStorageInetAddress>();
		}
		this.balancerAddresses.add(balancerAddress);
	}
	
	/**
	 * Returns null when the list is missing or empty; with several entries it logs a warning on
	 * every call and returns the first, e.g. [b1:80, b2:81] gives b1:80.
	 */
	public FileStorageInetAddress getBalancerAddress() {
		if (balancerAddresses == null || balancerAddresses.size() < 1) {
			return null;
		}
		if (balancerAddresses.size() > 1) {
			LOG.warn(
					"property \"" + BALANCER_ADDRESSES + "\" defined {} addresses, but using only first.", 
					balancerAddresses.size());
		}
		return balancerAddresses.get(0);
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public int getMinPoolSize() {
		return minPoolSize;
	}
	
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}

	public String getInitPoolSize() {
		return initPoolSize;
	}

	public void setInitPoolSize(String initPoolSize) {
		this.initPoolSize = initPoolSize;
	}

	public String getValidationURI() {
		return validationURI;
	}

	public void setValidationURI(String validationURI) {
		this.validationURI = validationURI;
	}

	public int getTrialNumber() {
		return trialNumber;
	}

	/**
	 * Stores the value read from the TRIAL_NUMBER key ("filestorage.gettingSocketTrialNumber").
	 */
	public void setTrialNumber(int gettingSocketTrialNumber) {
		this.trialNumber = gettingSocketTrialNumber;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public int getMaxHeaderLineLength() {
		return maxHeaderLineLength;
	}

	public long getMaxPoolWait() {
		return maxPoolWait;
	}

	public void setMaxPoolWait(long maxPoolWait) {
		this.maxPoolWait = maxPoolWait;
	}

	public long getMinEvictableIdleTime() {
		return minEvictableIdleTime;
	}

	public void setMinEvictableIdleTime(long minEvictableIdleTime) {
		this.minEvictableIdleTime = minEvictableIdleTime;
	}

}
