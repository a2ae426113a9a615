package org.nanode.launcher;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Stand-in for OpenJNLP's Descriptor: what a JNLP file describes. It is its
 * own resources: the eager jars and native libraries.
 */
public class Descriptor {
	public URL url;
	public String title;
	public String vendor;
	public String mainClass;
	public Vector arguments = new Vector();
	public Vector jars = new Vector();
	public Vector nativelibs = new Vector();
	/** The cached entry's directory, when read from a cache. */
	public File entryDir;

	public Descriptor getResources() {
		return this;
	}

	public Enumeration eagerJars() {
		return jars.elements();
	}

	public Enumeration eagerNativelibs() {
		return nativelibs.elements();
	}
}
