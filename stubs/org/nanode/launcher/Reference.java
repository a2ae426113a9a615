package org.nanode.launcher;

import java.net.URL;

/**
 * Stand-in for OpenJNLP's Reference: a jar or native library of a descriptor.
 */
public class Reference {
	private final URL url;
	public final boolean nativeLib;

	public Reference(URL url, boolean nativeLib) {
		this.url = url;
		this.nativeLib = nativeLib;
	}

	public URL getURL() {
		return url;
	}
}
