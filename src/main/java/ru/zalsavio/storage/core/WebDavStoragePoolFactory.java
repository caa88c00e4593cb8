package ru.zalsavio.storage.core;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import ru.zalsavio.storage.cfg.Settings;

public class WebDavStoragePoolFactory implements PoolableObjectFactory {
	private Settings settings;
	/*
	 * Чтобы была возможность возвращать объекты в пул внутри poolable object
	 * factory
	 */
	private GenericObjectPool pool;

	/**
	 * The pool is handed to each storage so its close can return it.
	 */
	WebDavStoragePoolFactory(GenericObjectPool pool, Settings settings) {
		this.pool = pool;
		this.settings = settings;
	}

	@Override
	public void activateObject(Object pooledObject) throws Exception {

	}

	/**
	 * Разборка объекта: закрываются все соединения с хранилищем.
	 */
	@Override
	public void destroyObject(Object pooledObject) throws Exception {
		// дампим все коннекты по которым висели
		WebDavStorage storage = (WebDavStorage) pooledObject;
		storage.releaseConnections();
	}

	@Override
	public Object makeObject() throws Exception {
		return new WebDavStorage(pool, settings);
	}

	@Override
	public void passivateObject(Object pooledObject) throws Exception {
	}

	@Override
	public boolean validateObject(Object pooledObject) {
		// соединения не проверяются, объект всегда считается валидным
		return true;
	}

}
