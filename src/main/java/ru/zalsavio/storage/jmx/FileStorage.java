/*
 * Publishes the pool's active limit and its active and idle counts as MBean attributes; each
 * getter and the setter act directly on the GenericObjectPool fetched once from the factory, so a
 * new limit applies to the running pool.
 */
package ru.zalsavio.storage.jmx;

import org.apache.commons.pool.impl.GenericObjectPool;

import ru.zalsavio.storage.core.FileStorageFactory;

/**
 * JMX view of the live pool of a FileStorageFactory.
 */
public class FileStorage implements FileStorageMBean {
	private GenericObjectPool pool;

	public FileStorage(FileStorageFactory fileStorageFactory) {
		pool = fileStorageFactory.getPool();
	}

	@Override
	public int getMaxPoolSize() {
		return pool.getMaxActive();
	}

	@Override
	public void setMaxPoolSize(int maxPoolSize) {
		pool.setMaxActive(maxPoolSize);
	}

	@Override
	public int getNumActive() {
		return pool.getNumActive();
	}

	@Override
	public int getNumIdle() {
		return pool.getNumIdle();
	}
}
