package org.nanode.launcher.cache;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for OpenJNLP's Cache: a store of cached application entries.
 */
public interface Cache {

	/**
	 * Gets the cached entry whose descriptor was read from the URL.
	 */
	CacheEntry entryFromDescriptorURL(URL url) throws IOException;

	/**
	 * Gets the directory that holds the cache.
	 */
	File getDirectory();
}
