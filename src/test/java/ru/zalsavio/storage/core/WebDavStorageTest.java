/*
 * Integration tests run against a real nginx that is started once for the class and stopped after
 * it, with its prefix under target/nginx, where each storage server's files are read back
 * directly. Most tests borrow from a FileStorageFactory built from the class-path configuration,
 * whose pool holds one storage. Others build a WebDavStorage from address strings to aim it at a
 * closed port, a silent socket, a fake server or a subset of the servers, and WebDavResponse is
 * fed scripted streams.
 */
package ru.zalsavio.storage.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.zalsavio.storage.cfg.FileStorageConfiguration;
import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.cfg.SettingsFactory;
import ru.zalsavio.storage.exception.FileStorageNetworkException;
import ru.zalsavio.storage.exception.FileStorageSaveException;
import ru.zalsavio.storage.exception.FileStorageServerException;
import ru.zalsavio.storage.exception.FileStorageTimeoutException;

/**
 * Runs against the nginx servers of nginx/nginx.conf, which the class-path filestorage.properties names.
 */
public class WebDavStorageTest {
	private static final File PREFIX = new File("target/nginx");
	private static Process nginx;
	private static Settings settings;

	@BeforeClass
	public static void startServers() throws Exception {
		FileUtils.deleteDirectory(PREFIX);
		PREFIX.mkdirs();
		// "daemon off;" keeps nginx in the foreground, so the returned Process is the server
		// itself and destroy stops it; "-e stderr" with inheritIO sends its error log to the test
		// output.
		nginx = new ProcessBuilder("nginx", "-p", PREFIX.getAbsolutePath() + "/",
				"-c", new File("nginx/nginx.conf").getAbsolutePath(), "-e", "stderr", "-g", "daemon off;")
				.inheritIO().start();
		settings = FileStorageConfiguration.getInstance().getSettings();
		// Polls the balancer port up to 50 times, 100 ms apart, about 5 seconds in all, and
		// returns on the first accepted connection.
		for (int i = 0; i < 50; i++) {
			try {
				new Socket(settings.getBalancerAddress().getAddress(), settings.getBalancerAddress().getPort()).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("nginx did not start");
	}

	@AfterClass
	public static void stopServers() throws Exception {
		nginx.destroy();
		nginx.waitFor();
	}

	@Test
	public void borrowsAndReturnsStorage() throws Exception {
		FileStorageFactory factory = new FileStorageFactory();
		FileStorage storage = factory.getFileStorage();
		try {
			// filestorage.maxPoolSize is 1
			factory.getFileStorage();
			fail("borrowed past the pool's maximum");
		} catch (FileStorageServerException expected) {
		}
		storage.close();
		assertEquals(1, factory.getPool().getNumIdle());
		// Closing put the instance back as idle, so the next borrow hands out that same object.
		assertSame(storage, factory.getFileStorage());
		factory.close();
	}

	@Test
	public void storesOnEveryServer() throws Exception {
		FileStorageFactory factory = new FileStorageFactory();
		FileStorage storage = factory.getFileStorage();
		storage.storeFile("store/a.txt", "first".getBytes(), 1000);
		assertStoredEverywhere("store/a.txt", "first");
		// The leading slash names the same file as "store/a.txt", and the stream form overwrites
		// what the byte form wrote.
		storage.storeFile("/store/a.txt", new ByteArrayInputStream("second".getBytes()), 1000);
		assertStoredEverywhere("store/a.txt", "second");
		try {
			storage.storeFile("store/a.txt", new ByteArrayInputStream(new byte[1]), 0);
			fail("stored with no time");
		} catch (IllegalArgumentException expected) {
		}
		storage.close();
		factory.close();
	}

	@Test
	public void loadsThroughBalancer() throws Exception {
		byte[] content = new byte[100000];
		Arrays.fill(content, (byte) 'x');
		FileStorageFactory factory = new FileStorageFactory();
		FileStorage storage = factory.getFileStorage();
		storage.storeFile("load/big.bin", content, 1000);
		// the 404 comes first, so the keep-alive socket must serve the next answer too
		assertNull(storage.loadFile("load/missing.bin", 1000));
		FSFile file = storage.loadFile("load/big.bin", 1000);
		assertEquals(content.length, file.getLength());
		assertArrayEquals(content, file.getBytes());
		try {
			storage.loadFile("load/big.bin", 0);
			fail("loaded with no time");
		} catch (IllegalArgumentException expected) {
		}
		storage.close();
		factory.close();
	}

	@Test
	public void savesOnMajorityOfServers() throws Exception {
		String first = settings.getStorageAddresses().get(0).getHostPort();
		String second = settings.getStorageAddresses().get(1).getHostPort();
		String closed = "127.0.0.1:" + closedPort();
		// Two real servers and one closed port: the first write still succeeds with the file on
		// two servers of three.
		storage(first + " " + second + " " + closed, first).storeFile("quorum/a.txt", "a".getBytes(), 1000);
		// overwritten (204) on two servers of three
		storage(first + " " + second + " " + closed, first).storeFile("quorum/a.txt", "b".getBytes(), 1000);
		try {
			storage(first + " " + closed + " " + closed, first).storeFile("quorum/b.txt", "b".getBytes(), 1000);
			fail("saved on one server of three");
		} catch (FileStorageSaveException expected) {
		}
	}

	@Test
	public void failsOnServersThatDoNotServe() throws Exception {
		// With a backlog of 1 and accept never called, the load waits for a reply until its limit
		// of 200 runs out.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			// the connection is accepted by the system, and nothing answers
			storage("127.0.0.1", "127.0.0.1:" + silent.getLocalPort()).loadFile("a.txt", 200);
			fail("no timeout");
		} catch (FileStorageTimeoutException expected) {
		}
		silent.close();
		try {
			// A port bound and released by closedPort refuses the connection, which surfaces as
			// FileStorageNetworkException rather than as a timeout.
			storage("127.0.0.1", "127.0.0.1:" + closedPort()).loadFile("a.txt", 200);
			fail("loaded where nothing listens");
		} catch (FileStorageNetworkException expected) {
		}
		// Writes straight to the first storage server, so "dir" exists there as a folder holding
		// a.txt.
		WebDavStorage storage = storage(settings.getStorageAddresses().get(0).getHostPort(),
				settings.getBalancerAddress().getHostPort());
		storage.storeFile("dir/a.txt", "a".getBytes(), 1000);
		try {
			// nginx redirects a folder's name (301)
			storage.loadFile("dir", 1000);
			fail("loaded a folder");
		} catch (FileStorageServerException expected) {
		}
	}

	@Test
	public void readsHeaderSplitAcrossReads() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					// Skips the request by counting alternating \r and \n bytes and starting over
					// on any other byte; four in a row mark the blank line that ends the header.
					for (int crlf = 0; crlf < 4; ) {
						crlf = in.read() == (crlf % 2 == 0 ? '\r' : '\n') ? crlf + 1 : 0;
					}
					OutputStream out = socket.getOutputStream();
					// The status line, a header name and a \r\n pair are each cut across writes
					// sent 20 ms apart, so the parser must join several reads.
					for (String part : new String[] {"HTT", "P/1.1 2", "00 OK\r", "\nConten", "t-Len", "gth: 3\r\n\r", "\nabc"}) {
						out.write(part.getBytes());
						out.flush();
						Thread.sleep(20);
					}
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		FSFile file = storage("127.0.0.1", "127.0.0.1:" + server.getLocalPort()).loadFile("a.txt", 1000);
		assertEquals("abc", new String(file.getBytes()));
		server.close();
	}

	@Test
	public void readsBodyOfNotFound() throws Exception {
		WebDavResponse response = new WebDavResponse(settings);
		// A 404 whose 12-byte body comes in its own read is followed by a 200. The first call must
		// return null and also consume that body, or the second would start inside it instead of
		// at "HTTP/1.1 200".
		InputStream in = parts(0, "HTTP/1.1 404 Not Found\r\nContent-Length: 12\r\n\r\n", "no such file",
				"HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		assertNull(response.read(new Socket(), in, "127.0.0.1", 1000));
		assertEquals("ok", new String(response.read(new Socket(), in, "127.0.0.1", 1000)));
	}

	@Test(expected = FileStorageTimeoutException.class)
	public void timesOutWhileHeaderComes() throws Exception {
		// Each part waits 60 ms, under the limit of 100, yet the second already arrives at 120, so
		// the limit must count time across all reads of the header.
		new WebDavResponse(settings).read(new Socket(), parts(60, "HTTP/1.1 201 Created\r\n", "Content-Length: 0\r\n", "\r\n"),
				"127.0.0.1", 100);
	}

	/**
	 * A server's answer as the socket hands it on: one part a read, each after a pause.
	 */
	private static InputStream parts(final long pause, final String... parts) {
		// Each bulk read returns exactly one whole part, copied without checking length, so the
		// caller's buffer must have room for it past offset; single-byte read is unsupported.
		return new InputStream() {
			private int next;

			public int read() {
				throw new UnsupportedOperationException();
			}

			public int read(byte[] buffer, int offset, int length) throws IOException {
				if (next == parts.length) return -1;
				try {
					Thread.sleep(pause);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				byte[] part = parts[next++].getBytes();
				System.arraycopy(part, 0, buffer, offset, part.length);
				return part.length;
			}
		};
	}

	private static void assertStoredEverywhere(String name, String content) throws IOException {
		for (int i = 1; i <= 3; i++) {
			assertEquals(content, FileUtils.readFileToString(new File(PREFIX, "storage" + i + "/" + name), "UTF-8"));
		}
	}

	/**
	 * Builds settings from just the two address strings, with all else at the defaults
	 * appliesDefaults checks, and passes null as the storage's first constructor argument.
	 */
	private static WebDavStorage storage(String storages, String balancer) throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Settings.STORAGE_ADDRESSES, storages);
		properties.put(Settings.BALANCER_ADDRESSES, balancer);
		return new WebDavStorage(null, new SettingsFactory().buildSettings(properties));
	}

	/**
	 * Binds a free loopback port and releases it, leaving a port where nothing listens unless
	 * another process takes it in the meantime.
	 */
	private static int closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		socket.close();
		return socket.getLocalPort();
	}
}
