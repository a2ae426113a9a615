package org.nanode.launcher.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

import org.nanode.launcher.Descriptor;
import org.nanode.launcher.Reference;

/**
 * Stand-in for OpenJNLP's CacheEntry: one application in a cache. Observers
 * are given the CachedResource of each download before it starts.
 */
public class CacheEntry extends Observable {
	public final Cache cache;
	public final Descriptor descriptor;
	public final File dir;

	public CacheEntry(Cache cache, Descriptor descriptor) {
		this.cache = cache;
		this.descriptor = descriptor;
		dir = new File(cache.getDirectory(), "app/" + descriptor.vendor + "/" + descriptor.title);
	}

	public String getVendor() {
		return descriptor.vendor;
	}

	public String getTitle() {
		return descriptor.title;
	}

	/**
	 * Downloads the resource, unless the cached file is at least as new.
	 */
	public void addResource(Reference ref) throws IOException {
		URL url = ref.getURL();
		String name = url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
		File file = new File(dir, (ref.nativeLib ? "Libraries/" : "Resources/") + name);
		URLConnection connection = url.openConnection();
		InputStream in = connection.getInputStream();
		long lastModified = connection.getLastModified();

		if (file.exists() && file.lastModified() >= lastModified) {
			in.close();
			return;
		}

		CachedResource resource = new CachedResource(connection.getContentLengthLong());
		setChanged();
		notifyObservers(resource);

		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[4096];

		for (int read; (read = in.read(buffer)) > 0; resource.transferred += read) {
			out.write(buffer, 0, read);
		}

		out.close();
		in.close();
		file.setLastModified(lastModified);
	}
}
