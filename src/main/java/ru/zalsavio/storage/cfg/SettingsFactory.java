/*
 * Turns a flat string key/value map into a populated Settings object. Address keys are tokenized
 * into FileStorageInetAddress lists, and each must yield at least one address or the build stops
 * with FileStorageConfigurationException. Numeric keys fall back to defaults when absent; timeout,
 * soTimeout and maxPoolSize also fall back when unparsable, while the remaining numeric keys let a
 * bad value escape as NumberFormatException. The validation URI is syntax-checked with
 * java.net.URI and replaced by a default when blank or invalid.
 */
package ru.zalsavio.storage.cfg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.core.FileStorageInetAddress;
import ru.zalsavio.storage.exception.FileStorageConfigurationException;

public class SettingsFactory {

	private static final String EMPTY_STRING = "";

	private static final Logger LOG = LoggerFactory.getLogger(SettingsFactory.class);
	
	/**
	 * Used when an address token has no ":port" part or its port does not parse.
	 */
	private static final int DEFAULT_PORT = 80;
	
	/**
	 * Defaults are kept as strings so they pass through the same getProperty and parseInt path as
	 * configured values.
	 */
	private static final String DEFAULT_TIMEOUT = "3600";
	
	private static final String DEFAULT_SO_TIMEOUT = "30";
	
	private static final String DEFAULT_MAX_POOL_SIZE = "20";
	
	private static final String DEFAULT_VALIDATION_URL = "/index.html";
	
	private static final String DEFAULT_TRIAL_NUMBER = "3";
	
	private static final String DEFAULT_MIN_EVICTABLE_IDLE_TIME = "10000";
	
	private static final String DEFAULT_MIN_POOL_SIZE = "5";
	
	private static final String DEFAULT_MAX_POOL_WAIT = "100";
	
	public Settings buildSettings(final Properties properties) 
			throws FileStorageConfigurationException {
		// Copies the Properties entries into a raw HashMap and delegates to the Map overload.
		return buildSettings(new HashMap(properties));
	}
	
	public Settings buildSettings(final Map<String, String> properties) 
			throws FileStorageConfigurationException {
		Settings settings = new Settings();
		// Storage addresses are parsed first, so an empty or malformed storage list throws before
		// any other key is read.
		settings.setStorageAddresses(
				extractInetAddresses(
						properties, 
						Settings.STORAGE_ADDRESSES));
		settings.setBalancerAddresses(
				extractInetAddresses(
						properties, 
						Settings.BALANCER_ADDRESSES));			
		// Seeded with the default so a failed parse leaves it in place; e.g. a value of "abc" or
		// "" throws NumberFormatException and 3600 is kept.
		int timeout = Integer.parseInt(DEFAULT_TIMEOUT);
		try {
			timeout = Integer.parseInt(getProperty(
						properties, 
						Settings.TIMEOUT, 
						DEFAULT_TIMEOUT));
		} catch (final NumberFormatException nfe) {
			LOG.info("Can't parse \"" + Settings.TIMEOUT + "\" property. set default timeout " + DEFAULT_TIMEOUT);
		} catch (final NullPointerException npe) {
			LOG.info("Can't parse \"" + Settings.TIMEOUT + "\" property. set default timeout " + DEFAULT_TIMEOUT);
		}
		settings.setTimeout(timeout);
		
		int soTimeout = Integer.parseInt(DEFAULT_SO_TIMEOUT);
		try {
			soTimeout = Integer.parseInt(getProperty(
						properties, 
						Settings.SO_TIMEOUT, 
						DEFAULT_SO_TIMEOUT));
		} catch (final NumberFormatException nfe) {
			LOG.info("Can't parse \"" + Settings.SO_TIMEOUT + "\" property. set default sotimeout " + DEFAULT_SO_TIMEOUT);
		} catch (final NullPointerException npe) {
			LOG.info("Can't parse \"" + Settings.SO_TIMEOUT + "\" property. set default sotimeout " + DEFAULT_SO_TIMEOUT);
		}
		settings.setSoTimeout(soTimeout);
		
		int maxPoolSize = Integer.parseInt(DEFAULT_MAX_POOL_SIZE);
		try {
			maxPoolSize = Integer.parseInt(getProperty(
						properties, 
						Settings.MAX_POOL_SIZE, 
						DEFAULT_MAX_POOL_SIZE));
		} catch (final NumberFormatException nfe) {
			LOG.info("Can't parse \"filestorage.maxpoolsize\" property. set default maxPoolSize " + DEFAULT_MAX_POOL_SIZE);
		} catch (final NullPointerException npe) {
			LOG.info("Can't parse \"filestorage.maxpoolsize\" property. set default maxPoolSize " + DEFAULT_MAX_POOL_SIZE);
		}
		settings.setMaxPoolSize(maxPoolSize);
		
		String validationURI = getProperty(
				properties, 
				Settings.VALIDATION_URI, 
				DEFAULT_VALIDATION_URL);
		
		// A blank or whitespace-only value takes the default; any other value is syntax-checked,
		// e.g. "/check page" contains a space, fails with URISyntaxException and becomes
		// "/index.html".
		if (validationURI != null 
				&&  validationURI.trim().length() > 0) {
			
			try {
				URI uri = new URI(validationURI);
				validationURI = uri.toString();
			} catch (final URISyntaxException use) {
				LOG.error(
						String.format(
								"Wrong syntax of validation URI \"%s\". Default validation URI \"%s\" will be used",
								validationURI,
								DEFAULT_VALIDATION_URL),
								use);				
				validationURI = DEFAULT_VALIDATION_URL;
			}
			
		} else {
			
			LOG.info(
					String.format(
							"The validation URI for the filestorage was not defined. Default URI \"%s\" will be used.",
							DEFAULT_VALIDATION_URL));
			validationURI = DEFAULT_VALIDATION_URL;
		}
		
		settings.setValidationURI(validationURI);
		
		// Unlike the three guarded values above, this and the next three parses have no fallback:
		// a present but non-numeric value such as "three" throws NumberFormatException out of
		// buildSettings.
		int trialNumber = Integer.parseInt(getProperty(
				properties, 
				Settings.TRIAL_NUMBER, 
				DEFAULT_TRIAL_NUMBER));
		
		settings.setTrialNumber(trialNumber);
		
		// Parsed as int and widened to long, so a value beyond the int range also throws.
		settings.setMaxPoolWait(Integer.parseInt(getProperty(
				properties,
				Settings.MAX_POOL_WAIT, 
				DEFAULT_MAX_POOL_WAIT)));

		settings.setMinPoolSize(Integer.parseInt(getProperty(
				properties,
				Settings.MIN_POOL_SIZE, 
				DEFAULT_MIN_POOL_SIZE)));
		

		settings.setMinEvictableIdleTime(Integer.parseInt(getProperty(
				properties,
				Settings.MIN_EVICTABLE_IDLE_TIME, 
				DEFAULT_MIN_EVICTABLE_IDLE_TIME)));
		return settings;
	}
	
	private String getProperty(
			final Map<String, String> properties, 
			final String key) {
		// An empty default means a missing address key reads as "", which tokenizes to nothing and
		// ends in the empty-list exception.
		return getProperty(properties, key, EMPTY_STRING);
	}
	
	private String getProperty(
			final Map<String, String> properties, 
			final String key, 
			final String defaultValue) {

		String value = properties.get(key);
		// Only an absent key takes the default; a key mapped to "" returns "" unchanged.
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}
	
	private List<FileStorageInetAddress> extractInetAddresses(
			final Map<String, String> properties, 
			final String propertyName) 
					throws FileStorageConfigurationException {
		List<FileStorageInetAddress> results = new ArrayList<FileStorageInetAddress>();
		
		final String hosts = getProperty(properties, propertyName);
		
		// Spaces and commas both separate entries and runs of delimiters yield no empty tokens;
		// e.g. "a:8080, b" gives "a:8080" and "b".
		StringTokenizer mainTokenizer = new StringTokenizer(
				hosts, 
				" ,");
		
		while (mainTokenizer.hasMoreTokens()) {
			FileStorageInetAddress fileStorageInetAddress = null;
			
			final String hostNameAndPort = mainTokenizer.nextToken();
			
			StringTokenizer hostAndPortTokenizer = new StringTokenizer(
					hostNameAndPort, 
					":");
			
			// A token made only of colons, such as ":" or "::", yields no host, leaving the
			// address null and raising the exception below.
			if (hostAndPortTokenizer.hasMoreTokens()) {
				final String hostName = hostAndPortTokenizer.nextToken();
				int port = DEFAULT_PORT;
				// Only the token right after the host is read as the port; e.g. "h:81:9" gives
				// host h, port 81.
				if (hostAndPortTokenizer.hasMoreTokens()) {
					try {
						port = Integer.parseInt(hostAndPortTokenizer.nextToken());
					} catch (final NumberFormatException nfe) {
						// A non-numeric port such as in "h:x" is logged and the entry keeps port
						// 80 instead of failing the build.
						LOG.error("Can't parse port for fileStorageInetAddress " + hostName + " . set default port " + DEFAULT_PORT);
					}
				}
				fileStorageInetAddress = new FileStorageInetAddress(
						hostName, 
						port);
			}
			
			if (fileStorageInetAddress == null) {
				throw new FileStorageConfigurationException("Can't to configure addresses. Please check property \"" + propertyName + "\".");
			}
			
			results.add(fileStorageInetAddress);
		}
		// A missing or blank key produces no tokens, so the returned list always has at least one
		// entry.
		if (results.size() < 1) {
			throw new FileStorageConfigurationException("Can't to configure addresses. Please check property \"" + propertyName + "\".");
		}
		
		return results;
	}
	
}
