/*
 * Exercises SettingsFactory: how address lists are parsed, which defaults fill unset keys, and
 * refusal when an address list yields nothing usable.
 */
package ru.zalsavio.storage.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import ru.zalsavio.storage.core.FileStorageInetAddress;
import ru.zalsavio.storage.exception.FileStorageConfigurationException;

public class SettingsFactoryTest {

	@Test
	public void configuresFromProperties() throws Exception {
		Properties properties = new Properties();
		// Four comma-separated entries give three addresses: the empty one is dropped, the bare
		// host gets port 80, and "localhost:x" also ends up as localhost:80.
		properties.setProperty(Settings.STORAGE_ADDRESSES, "localhost:81, localhost,,localhost:x");
		properties.setProperty(Settings.BALANCER_ADDRESSES, "localhost:90");
		// The trailing space leaves the timeout at 3600, the same value appliesDefaults gets with
		// no key at all, while the plain "7" is kept as the socket timeout.
		properties.setProperty(Settings.TIMEOUT, "30 ");
		properties.setProperty(Settings.SO_TIMEOUT, "7");
		Settings settings = FileStorageConfiguration.getInstance(properties).getSettings();

		List<FileStorageInetAddress> storages = settings.getStorageAddresses();
		assertEquals(3, storages.size());
		assertEquals("localhost:81", storages.get(0).getHostPort());
		assertEquals("localhost:80", storages.get(1).getHostPort());
		assertEquals("localhost:80", storages.get(2).getHostPort());
		assertEquals("localhost:90", settings.getBalancerAddress().getHostPort());
		assertEquals(3600, settings.getTimeout());
		assertEquals(7, settings.getSoTimeout());
	}

	@Test
	public void appliesDefaults() throws Exception {
		// Only the two address keys are set, so every value checked below is a default.
		Settings settings = new SettingsFactory().buildSettings(addresses("localhost", "localhost"));
		assertEquals(3600, settings.getTimeout());
		assertEquals(30, settings.getSoTimeout());
		assertEquals(20, settings.getMaxPoolSize());
		assertEquals(5, settings.getMinPoolSize());
		assertEquals(100, settings.getMaxPoolWait());
		assertEquals(10000, settings.getMinEvictableIdleTime());
		assertEquals(3, settings.getTrialNumber());
		assertEquals("/index.html", settings.getValidationURI());
	}

	@Test
	public void requiresBothAddresses() {
		// A missing storage list, a balancer list of separators only, and "localhost ::" are each
		// refused.
		assertFails(addresses(null, "localhost"));
		assertFails(addresses("localhost", " , "));
		assertFails(addresses("localhost ::", "localhost"));
	}

	/**
	 * A null argument goes into the map as a null value, so the key is present but has no text.
	 */
	private static Map<String, String> addresses(String storages, String balancers) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Settings.STORAGE_ADDRESSES, storages);
		properties.put(Settings.BALANCER_ADDRESSES, balancers);
		return properties;
	}

	private static void assertFails(Map<String, String> properties) {
		try {
			new SettingsFactory().buildSettings(properties);
			fail("settings built from " + properties);
		} catch (FileStorageConfigurationException expected) {
		}
	}
}
