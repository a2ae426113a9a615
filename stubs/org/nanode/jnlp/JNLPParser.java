package org.nanode.jnlp;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.nanode.launcher.Descriptor;
import org.nanode.launcher.Reference;
import org.nanode.launcher.cache.Cache;
import org.nanode.launcher.cache.CacheEntry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for OpenJNLP's JNLPParser: reads JNLP descriptors into a cache.
 */
public class JNLPParser {

	/**
	 * Reads the descriptor at the URL into the entry.xml of its entry in
	 * the cache.
	 */
	public static CacheEntry parseDescriptor(Cache cache, URL url) throws ParseException {
		try {
			File temp = File.createTempFile("entry", ".xml");
			InputStream in = url.openStream();
			Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			in.close();

			CacheEntry entry = new CacheEntry(cache, readDescriptor(temp));
			entry.dir.mkdirs();
			Files.move(temp.toPath(), new File(entry.dir, "entry.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
			return entry;
		} catch (Exception e) {
			throw new ParseException("Cannot read descriptor " + url + ": " + e.getMessage(), 0);
		}
	}

	/**
	 * Reads the descriptor again from its URL, then from the entry.
	 */
	public static Descriptor getEntryDescriptor(CacheEntry entry) throws ParseException {
		return getEntryDescriptor(entry, true);
	}

	/**
	 * Gets the descriptor of the cached entry, reading it again from its URL
	 * first if asked.
	 */
	public static Descriptor getEntryDescriptor(CacheEntry entry, boolean update) throws ParseException {
		if (update) {
			entry = parseDescriptor(entry.cache, entry.descriptor.url);
		}

		Descriptor descriptor = readDescriptor(new File(entry.dir, "entry.xml"));
		descriptor.entryDir = entry.dir;
		return descriptor;
	}

	/**
	 * Parses a descriptor file.
	 */
	public static Descriptor readDescriptor(File file) throws ParseException {
		Descriptor descriptor = new Descriptor();

		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
			URL codebase = new URL(root.getAttribute("codebase"));
			descriptor.url = new URL(codebase, root.getAttribute("href"));
			descriptor.title = text(root, "title");
			descriptor.vendor = text(root, "vendor");
			descriptor.mainClass = ((Element) root.getElementsByTagName("application-desc").item(0)).getAttribute("main-class");

			NodeList args = root.getElementsByTagName("argument");

			for (int i = 0; i < args.getLength(); i++) {
				descriptor.arguments.add(args.item(i).getTextContent().trim());
			}

			addReferences(descriptor.jars, root, "jar", codebase);
			addReferences(descriptor.nativelibs, root, "nativelib", codebase);
		} catch (Exception e) {
			throw new ParseException("Cannot parse " + file + ": " + e, 0);
		}

		if (descriptor.title == null || descriptor.vendor == null) {
			throw new ParseException("No title or vendor in " + file, 0);
		}

		return descriptor;
	}

	private static String text(Element root, String tag) {
		NodeList nodes = root.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static void addReferences(Vector refs, Element root, String tag, URL codebase) throws Exception {
		NodeList nodes = root.getElementsByTagName(tag);

		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);

			if (!"lazy".equals(element.getAttribute("download"))) {
				refs.add(new Reference(new URL(codebase, element.getAttribute("href")), tag.equals("nativelib")));
			}
		}
	}
}
