package org.nanode.launcher;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for OpenJNLP's Launcher: runs an application in this VM.
 */
public class Launcher {

	/**
	 * Runs the main class of the descriptor from its entry's cached jars.
	 */
	public static void launchInternal(Descriptor descriptor) throws IOException {
		File[] jars = new File(descriptor.entryDir, "Resources").listFiles();
		URL[] urls = new URL[jars == null ? 0 : jars.length];

		for (int i = 0; i < urls.length; i++) {
			urls[i] = jars[i].toURI().toURL();
		}

		ClassLoader loader = new URLClassLoader(urls, Launcher.class.getClassLoader());
		String[] args = (String[]) descriptor.arguments.toArray(new String[0]);

		try {
			loader.loadClass(descriptor.mainClass).getMethod("main", String[].class)
				.invoke(null, new Object[] { args });
		} catch (Exception e) {
			throw new IOException("Cannot run " + descriptor.mainClass + ": " + e, e);
		}
	}
}
