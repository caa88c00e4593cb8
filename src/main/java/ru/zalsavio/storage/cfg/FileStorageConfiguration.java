/*
 * Holds one process-wide Settings object, built by SettingsFactory either from a caller's
 * key/value map or from a properties file found through class loaders or the file system. Every
 * getInstance overload is synchronized on the class and builds only while no instance exists, so
 * the first successful call fixes the configuration and arguments passed to later calls are
 * ignored. A properties file that cannot be found or read surfaces as
 * FileStorageConfigurationException.
 */
package ru.zalsavio.storage.cfg;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.zalsavio.storage.exception.FileStorageConfigurationException;

public class FileStorageConfiguration {
	private static final Logger LOG = LoggerFactory.getLogger(FileStorageConfiguration.class.getName());
	/**
	 * The system property to define the location of the properties file defining the properties to use.
	 */
	private static final String CFG_FILE_PROPERTY = "filestorage.properties.file";
	
	/**
	 * Stays null until a constructor completes; if construction throws, it remains null and the
	 * next getInstance call tries again.
	 */
	private static FileStorageConfiguration instance = null;
	
	private Settings settings;
	
	/**
	 * Builds from the properties file on first use; once any overload has built the instance, this
	 * just returns it.
	 */
	public static synchronized FileStorageConfiguration getInstance() 
			throws FileStorageConfigurationException {
		if (instance == null) {
			instance = new FileStorageConfiguration();
		}
		return instance;
	}
	
	public static synchronized FileStorageConfiguration getInstance(
			final Properties properties) 
			throws FileStorageConfigurationException {
		if (instance == null) {
			// Copies the Properties into a map and delegates; the nested call re-enters the class
			// lock this thread already holds, so it does not block.
			instance = getInstance(new HashMap(properties));
		}
		return instance;
	}
	
	public static synchronized FileStorageConfiguration getInstance(
			final Map<String, String> properties) 
			throws FileStorageConfigurationException {
		if (instance == null) {
			instance = new FileStorageConfiguration(properties);
		}
		return instance;
	}
		
	private FileStorageConfiguration(final Map<String, String> properties) 
			throws FileStorageConfigurationException {
		settings = new SettingsFactory().buildSettings(properties);
	}
	
	/**
	 * Copies the loaded entries into a HashMap through a raw cast, so SettingsFactory receives the
	 * same Map form as the other constructor.
	 */
	private FileStorageConfiguration() throws FileStorageConfigurationException {
		final Properties properties = new Properties();
		loadProperties(properties);
		settings = new SettingsFactory().buildSettings(
				new HashMap<String, String>(
						(Map) properties));			
	}
	
	public Settings getSettings() {
		return settings;
	}
	
	private void loadProperties(final Properties properties) 
			throws FileStorageConfigurationException {
		
		// The location can be overridden with the filestorage.properties.file system property;
		// otherwise "/filestorage.properties" is used.
		String resource = System.getProperty(CFG_FILE_PROPERTY, "/filestorage.properties");
		LOG.info("configuring from resource: " + resource);
		try {
			InputStream io = getResourceAsStream( resource );
			try {
				properties.load( io );
			}
			catch (IOException ioe) {
				LOG.error("problem loading properties", ioe);
				// The finally block below still runs, so the stream is closed before this
				// exception leaves the method.
				throw new FileStorageConfigurationException("problem loading properties", ioe);
			}
			finally{
				if ( io!=null ) {
					try {
						io.close();
					}
					catch (IOException ioe) {
						// A close failure is only logged, so it neither hides a successful load
						// nor replaces an exception already thrown.
						LOG.error("could not close stream on properties file", ioe);
					}
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			// Reached only when all lookups fail and the final FileInputStream cannot open the
			// path.
			LOG.error("filestorage.properties not found");
			throw new FileStorageConfigurationException("filestorage.properties not found", fnfe);
		}
		
	}
	
	/**
	 * Looks the resource up through the context class loader, this class, its class loader
	 * and finally the file system.
	 */
	private static InputStream getResourceAsStream(String resource) 
			throws FileNotFoundException {
		// Class loaders take names without a leading slash, while Class.getResourceAsStream treats
		// a leading slash as the classpath root; e.g. "/filestorage.properties" is looked up as
		// "filestorage.properties" through the loaders and unchanged through the class.
		String stripped = resource.startsWith("/") ?
				resource.substring(1) : resource;
		
		InputStream stream = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader!=null) {
			stream = classLoader.getResourceAsStream(stripped);
		}
		if (stream==null) {
			stream = FileStorageConfiguration.class.getResourceAsStream(resource);
		}
		if (stream==null) {
			stream = FileStorageConfiguration.class.getClassLoader().getResourceAsStream(stripped);
		}
		if (stream==null) {
			// The last fallback opens the name as a file path; it throws FileNotFoundException
			// when the file is absent, so this method returns an open stream or throws.
			stream = new FileInputStream(resource);
		}
		return stream;
	}
	
}
