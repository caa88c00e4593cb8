/*
 * Hands out FileStorage instances from a commons-pool GenericObjectPool whose objects are built by
 * WebDavStoragePoolFactory from the configuration's settings. Both constructors build the pool at
 * once, and the no-argument one takes the shared configuration instance. Any borrow failure is
 * wrapped in FileStorageServerException.
 */
package ru.zalsavio.storage.core;

import org.apache.commons.pool.impl.GenericObjectPool;

import ru.zalsavio.storage.cfg.FileStorageConfiguration;
import ru.zalsavio.storage.cfg.Settings;
import ru.zalsavio.storage.exception.FileStorageConfigurationException;
import ru.zalsavio.storage.exception.FileStorageServerException;

public class FileStorageFactory {
	private FileStorageConfiguration fileStorageConfiguration;
	private GenericObjectPool pool;

	public FileStorageFactory(FileStorageConfiguration fileStorageConfiguration) throws FileStorageConfigurationException {
		this.fileStorageConfiguration = fileStorageConfiguration;
		initPool(fileStorageConfiguration.getSettings());
	}
	
	public FileStorageFactory() throws FileStorageConfigurationException {
		// The field has no initializer and nothing sets it before this point, so the shared
		// configuration instance is always used here.
		if (fileStorageConfiguration == null) {
			fileStorageConfiguration = FileStorageConfiguration.getInstance();
		}
		initPool(fileStorageConfiguration.getSettings());
	}
	
	private void initPool(Settings settings) {
		pool = new GenericObjectPool();
		pool.setFactory(new WebDavStoragePoolFactory(pool, settings));
		// Pooled objects are never validated on borrow or return.
		pool.setTestOnBorrow(false);
		pool.setTestOnReturn(false);
		pool.setMinIdle(settings.getMinPoolSize());
		pool.setMaxActive(settings.getMaxPoolSize());
		pool.setMaxWait(settings.getMaxPoolWait());
		pool.setMinEvictableIdleTimeMillis(settings.getMinEvictableIdleTime());
	}
	
	public FileStorage getFileStorage() throws FileStorageServerException {
		try {
			// Blocks up to the configured max wait when maxActive instances are already out.
			return (FileStorage) pool.borrowObject();
		} catch (Exception e) {
			throw new FileStorageServerException(e);
		}
	}
	
	public GenericObjectPool getPool() {
		return pool;
	}
	
	public void close() throws Exception {
		pool.close();
	}


}
