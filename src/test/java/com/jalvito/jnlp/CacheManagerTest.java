/*
 * Tests for the cache sync and file copy helpers of the launcher package, run against a TestApp
 * built in a JUnit temporary folder. Each test builds its own install cache holding the entry for
 * the published descriptor, so tests share no files. One test changes the user.home system
 * property and restores it in a finally block, because the default cache location comes from that
 * property. File times are set to fixed values so that age comparisons give the same result on
 * every run.
 */
package com.jalvito.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nanode.launcher.Descriptor;
import org.nanode.launcher.cache.Cache;
import org.nanode.launcher.cache.CacheEntry;
import org.nanode.launcher.cache.FileCache;

public class CacheManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void syncCachesUsesInstallCacheOnlyWhenWritable() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());
		String home = System.getProperty("user.home");
		// With the install directory present and writable, syncCaches is expected to return a
		// cache rooted there that finds the entry by its descriptor URL.
		Cache cache = CacheManager.syncCaches(app.url, app.install.getPath());

		assertEquals(app.install, cache.getDirectory());
		assertEquals("App", cache.entryFromDescriptorURL(app.url).getTitle());

		// Point user.home at a fresh folder so the fallback cache, user.home/.jnlp/cache, lands
		// inside the temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		try {
			// A nonexistent install path should make syncCaches fall back to the user cache, and
			// the entry must end up there, since the lookup below reads its entry.xml.
			cache = CacheManager.syncCaches(app.url, new File(tmp.getRoot(), "missing").getPath());
			assertEquals(FileCache.defaultCacheDirectory(), cache.getDirectory());
			assertEquals("App", cache.entryFromDescriptorURL(app.url).getTitle());
		} finally {
			// Restore the property even when an assertion fails, since later code in the same VM
			// reads it through defaultCacheDirectory.
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void syncCachedFilesCopiesMissingAndOlderFiles() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());
		CacheEntry entry = new FileCache(app.install).entryFromDescriptorURL(app.url);
		File dest = tmp.newFolder("dest");
		File destEntry = new File(dest, "app/Me/App");
		// The source lib.jar (time 2e12 ms) is newer than the destination copy (1e12), so it must
		// be replaced. The destination entry.xml is a minute in the future and must be kept.
		// Resources/app.jar is missing in the destination, so it must be copied.
		write(new File(app.entryDir, "Libraries/lib.jar"), "new", 2000000000000L);
		write(new File(destEntry, "Libraries/lib.jar"), "older", 1000000000000L);
		write(new File(destEntry, "entry.xml"), "newer", System.currentTimeMillis() + 60000);

		CacheManager.syncCachedFiles(app.install, dest, entry);

		// The copied app.jar keeps the 1e12 ms time that TestApp gave it.
		assertEquals(1000000000000L, new File(destEntry, "Resources/app.jar").lastModified());
		assertEquals("new", read(new File(destEntry, "Libraries/lib.jar")));
		assertEquals(2000000000000L, new File(destEntry, "Libraries/lib.jar").lastModified());
		assertEquals("newer", read(new File(destEntry, "entry.xml")));
	}

	@Test
	public void syncCachedFilesRefusesEntryOutsideCaches() throws Exception {
		File source = tmp.newFolder("source");
		File dest = tmp.newFolder("dest");
		Descriptor descriptor = new Descriptor();
		// With ".." as vendor and title, the entry directory source/app/../.. resolves to the
		// temporary root, outside both caches, so syncCachedFiles must throw IOException.
		descriptor.vendor = "..";
		descriptor.title = "..";

		try {
			CacheManager.syncCachedFiles(source, dest, new CacheEntry(new FileCache(source), descriptor));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void fileUtilsCopiesWholeFilesAndClampedRanges() throws Exception {
		File from = new File(tmp.getRoot(), "from");
		File to = new File(tmp.getRoot(), "to");
		// The destination is longer than the source, so the whole-file copy must truncate it. The
		// 4-byte buffer is smaller than the 10-byte file, which forces several chunks.
		write(from, "0123456789", 0);
		write(to, "a longer destination", 0);
		byte[] buffer = new byte[4];

		FileUtils.copy(from, to, buffer);
		assertEquals("0123456789", read(to));

		RandomAccessFile source = new RandomAccessFile(from, "r");
		RandomAccessFile range = new RandomAccessFile(new File(tmp.getRoot(), "range"), "rw");
		// Each range copy writes at the current end of range. The call with offset 3 and length 2
		// gives "34". The call with offset 7 and length 10 is clamped to the 3 bytes left and
		// gives "789". A negative offset, a zero length and an offset at the end each add nothing,
		// which yields "34789".
		FileUtils.doCopy(source, range, 3, 2, buffer);
		FileUtils.doCopy(source, range, 7, 10, buffer);
		FileUtils.doCopy(source, range, -1, 5, buffer);
		FileUtils.doCopy(source, range, 0, 0, buffer);
		FileUtils.doCopy(source, range, 10, 5, buffer);
		source.close();
		range.close();
		assertEquals("34789", read(new File(tmp.getRoot(), "range")));
	}

	/**
	 * Creates missing parent folders. A time of zero or less leaves the modification time that the
	 * write set.
	 */
	private static void write(File file, String text, long time) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		if (time > 0) {
			file.setLastModified(time);
		}
	}

	/**
	 * Uses the platform default charset, the same one getBytes uses in write, so the ASCII test
	 * text reads back unchanged.
	 */
	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
