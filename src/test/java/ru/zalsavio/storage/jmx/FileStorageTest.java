/*
 * Registers the JMX bean over a fresh factory and checks that its attributes follow the pool:
 * NumActive goes from 0 to 1 on a borrow, MaxPoolSize set to 5 reaches the pool, and closing the
 * storage leaves it idle.
 */
package ru.zalsavio.storage.jmx;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import ru.zalsavio.storage.core.FileStorageFactory;

public class FileStorageTest {

	@Test
	public void showsAndTunesPool() throws Exception {
		FileStorageFactory factory = new FileStorageFactory();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("ru.zalsavio.storage:type=FileStorage");
		server.registerMBean(new FileStorage(factory), name);

		assertEquals(0, server.getAttribute(name, "NumActive"));
		ru.zalsavio.storage.core.FileStorage storage = factory.getFileStorage();
		assertEquals(1, server.getAttribute(name, "NumActive"));
		server.setAttribute(name, new Attribute("MaxPoolSize", 5));
		// The pool is read directly, not through the bean, to show the change set via the server
		// reached it.
		assertEquals(5, factory.getPool().getMaxActive());
		assertEquals(5, server.getAttribute(name, "MaxPoolSize"));
		storage.close();
		assertEquals(1, server.getAttribute(name, "NumIdle"));
		factory.close();
	}
}
