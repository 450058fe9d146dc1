/*
 * Declares integer storage by string key: put, read, test, remove, increment and sync.
 */
package com.ixlelor.services;

public interface KeyValueStore
{
	public void sync();
	public void remove(String key);

	public void put(String key, int value);

	public boolean contains(String key);
	public int increment(String key);
	public int getInt(String key);
}
