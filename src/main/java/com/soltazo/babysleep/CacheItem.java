/*
 * Serializable record of one cached download: its file name, whether the file is cached, its
 * status and its progress.
 */
package com.soltazo.babysleep;

import java.io.Serializable;

/**
 * One entry of the audio cache: the local file of a source URI and how its download stands.
 */
class CacheItem implements Serializable {

	private static final long serialVersionUID = 1L;

	enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	// The file's name in the cache directory, "" while it has none.
	String fileName = "";
	boolean cached;
	Status status = Status.READY;
	int progress;

	/**
	 * Returns a new instance on each call, never a shared one.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
