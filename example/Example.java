/*
 * Parses the command, builds a FileStorageFactory from the configuration singleton and registers a
 * JMX bean over that factory's pool. It then borrows one FileStorage, runs the store or the load,
 * and returns the storage before printing the pool attributes to stderr, so NumIdle counts it
 * again. The finally blocks undo the setup in reverse order: storage closed, bean unregistered,
 * factory closed.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import ru.zalsavio.storage.cfg.FileStorageConfiguration;
import ru.zalsavio.storage.core.FSFile;
import ru.zalsavio.storage.core.FileStorage;
import ru.zalsavio.storage.core.FileStorageFactory;

/**
 * Stores a file on the storage servers or prints one read through the balancer, then shows the
 * pool over JMX. The settings come from filestorage.properties on the class path.
 */
public class Example {
	private static final int TIMEOUT = 5000;

	public static void main(String[] args) throws Exception {
		// Only "put" needs a third argument; any other first word with a name falls through to the
		// load branch below.
		if (args.length < 2 || ("put".equals(args[0]) && args.length < 3)) {
			System.err.println("usage: put NAME LOCAL_FILE | get NAME");
			System.exit(2);
		}
		FileStorageFactory factory = new FileStorageFactory(FileStorageConfiguration.getInstance());
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = new ObjectName("ru.zalsavio.storage:type=FileStorage");
		// Fully qualified because the JMX bean and the core storage interface share the simple
		// name FileStorage.
		server.registerMBean(new ru.zalsavio.storage.jmx.FileStorage(factory), name);
		try {
			FileStorage storage = factory.getFileStorage();
			try {
				if ("put".equals(args[0])) {
					InputStream content = new FileInputStream(args[2]);
					try {
						storage.storeFile(args[1], content, TIMEOUT);
					} finally {
						content.close();
					}
					System.out.println("stored " + args[1]);
				} else {
					FSFile file = storage.loadFile(args[1], TIMEOUT);
					if (file == null) {
						System.out.println(args[1] + " not found");
					} else {
						System.out.write(file.getBytes());
						System.out.flush();
					}
				}
			} finally {
				storage.close();
			}
			for (String attribute : new String[] {"MaxPoolSize", "NumActive", "NumIdle"}) {
				System.err.println(attribute + " = " + server.getAttribute(name, attribute));
			}
		} finally {
			server.unregisterMBean(name);
			factory.close();
		}
	}
}
