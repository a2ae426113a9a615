package org.nanode.launcher.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

import org.nanode.jnlp.JNLPParser;
import org.nanode.launcher.Descriptor;

/**
 * Stand-in for OpenJNLP's FileCache: a cache kept in a directory, one entry
 * in app/<vendor>/<title>/.
 */
public class FileCache implements Cache {
	private final File dir;

	public FileCache(File dir) {
		this.dir = dir;
	}

	/**
	 * Gets the cache directory in the user's home directory.
	 */
	public static File defaultCacheDirectory() {
		return new File(System.getProperty("user.home"), ".jnlp/cache");
	}

	public File getDirectory() {
		return dir;
	}

	public CacheEntry entryFromDescriptorURL(URL url) throws IOException {
		File[] vendors = new File(dir, "app").listFiles();

		for (int i = 0; vendors != null && i < vendors.length; i++) {
			File[] titles = vendors[i].listFiles();

			for (int j = 0; titles != null && j < titles.length; j++) {
				File entryFile = new File(titles[j], "entry.xml");

				if (entryFile.isFile()) {
					try {
						Descriptor descriptor = JNLPParser.readDescriptor(entryFile);

						if (descriptor.url.toExternalForm().equals(url.toExternalForm())) {
							return new CacheEntry(this, descriptor);
						}
					} catch (ParseException e) {
						throw new IOException(e.getMessage());
					}
				}
			}
		}

		throw new FileNotFoundException("No entry for " + url + " in cache " + dir);
	}
}
