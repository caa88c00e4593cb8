/*
 * Checks how FileStorageConfiguration.getInstance() picks its properties file: the path in the
 * system property filestorage.properties.file when it is set, else the class-path file. It also
 * checks that the first instance built is the one kept.
 */
package ru.zalsavio.storage.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import org.junit.Test;

import ru.zalsavio.storage.exception.FileStorageConfigurationException;

public class FileStorageConfigurationTest {

	@Test
	public void readsPropertiesFileAfterFailedAttempts() throws Exception {
		// a failed attempt leaves no instance, so the next call reads again
		System.setProperty("filestorage.properties.file", "/no/such/filestorage.properties");
		assertConfigurationFails();

		File noBalancer = File.createTempFile("filestorage", ".properties");
		noBalancer.deleteOnExit();
		FileWriter writer = new FileWriter(noBalancer);
		// Storage addresses alone, with no balancer, must still be refused.
		writer.write("filestorage.storageaddresses=127.0.0.1:8081\n");
		writer.close();
		System.setProperty("filestorage.properties.file", noBalancer.getAbsolutePath());
		assertConfigurationFails();

		System.clearProperty("filestorage.properties.file");
		FileStorageConfiguration configuration = FileStorageConfiguration.getInstance();
		Settings settings = configuration.getSettings();
		// These values come from the class-path filestorage.properties: three storage servers with
		// the last on port 8083, the balancer on 8080, and a pool of at most 1.
		assertEquals(3, settings.getStorageAddresses().size());
		assertEquals(8083, settings.getStorageAddresses().get(2).getPort());
		assertEquals(8080, settings.getBalancerAddress().getPort());
		assertEquals(1, settings.getMaxPoolSize());
		// the first configuration stays for the whole JVM
		assertSame(configuration, FileStorageConfiguration.getInstance(new HashMap<String, String>()));
	}

	/**
	 * Only FileStorageConfigurationException counts as the expected failure; any other exception
	 * escapes and fails the test.
	 */
	private static void assertConfigurationFails() {
		try {
			FileStorageConfiguration.getInstance();
			fail("configuration built without a file or an address");
		} catch (FileStorageConfigurationException expected) {
		}
	}
}
