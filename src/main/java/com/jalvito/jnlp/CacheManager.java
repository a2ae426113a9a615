package com.jalvito.jnlp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

import org.nanode.jnlp.JNLPParser;
import org.nanode.launcher.cache.Cache;
import org.nanode.launcher.cache.CacheEntry;
import org.nanode.launcher.cache.FileCache;

/**
 * Manages file caches.
 */
public class CacheManager {

	/**
	 * Don't create instances
	 */
	private CacheManager() {
	}

	/**
	 * Creates a cache to be used for running the specified application. The
	 * install cache is used if it is writable. Otherwise the cache in the
	 * user's home directory is used, and files are copied into it from the
	 * install cache.
	 */
	public static Cache syncCaches(URL url, String installPath) throws ParseException {		
		// installDir stays null when no install path is given, which also skips the sync step
		// below.
		File installDir = null;
		
		if (installPath != null) {
			// Check whether the cache is writable.
			installDir = new File(installPath);
			Cache installCache = new FileCache(installDir);

			// A writable install cache is returned as is, without parsing the descriptor or
			// copying anything.
			if (installDir.canWrite()) {
				return installCache;
			}
		}
		
		// Use a copy from the user's home directory.
		File cacheDir = FileCache.defaultCacheDirectory();
		Cache cache = new FileCache(cacheDir);
		
		// Get the entry.
		CacheEntry entry = JNLPParser.parseDescriptor(cache, url);
		
		// Was an install directory given?
		if (installDir != null) {
			// Sync the caches.
			try {
				syncCachedFiles(installDir, cacheDir, entry);
			} catch (IOException e) {
				// TODO: Log the error.
				e.printStackTrace();
			}
		}
		
		return cache;
	}
	
	/**
	 * Copies the resource and library files and the entry.xml of the selected
	 * entry from the source cache to the destination cache, where the source
	 * file is newer or the destination file is missing.
	 */
	public static void syncCachedFiles(File sourceDir, File destDir, CacheEntry entry) throws IOException {		
		// Every cache uses the same layout relative to its root, e.g. vendor "v" and title "t"
		// give "app/v/t".
		String basePath = new StringBuffer("app/").append(entry.getVendor())
			.append('/').append(entry.getTitle()).toString();
		
		// Vendor and title come from the descriptor, so both roots are checked before anything is
		// read or written under that path.
		checkInside(sourceDir, basePath);
		checkInside(destDir, basePath);
		
		String resPath = new StringBuffer(basePath).append("/Resources").toString();
		String libPath = new StringBuffer(basePath).append("/Libraries").toString();
		// One 4096-byte buffer is shared by every file copied in this call.
		byte[] buffer = new byte[4096];
		File sourceResDir = new File(sourceDir, resPath);
		File destResDir = new File(destDir, resPath);

		syncFiles(sourceResDir, destResDir, buffer);
		
		File sourceLibDir = new File(sourceDir, libPath);
		File destLibDir = new File(destDir, libPath);

		syncFiles(sourceLibDir, destLibDir, buffer);		
		
		// Synchronise the entry.xml.
		String entryPath = new StringBuffer(basePath).append("/entry.xml").toString();
		File sourceEntry = new File(sourceDir, entryPath);
		// copyIfNewer takes a destination directory and keeps the source file name, so this is the
		// entry directory, not entry.xml.
		File destEntryDir = new File(destDir, basePath);
		
		copyIfNewer(sourceEntry, destEntryDir, buffer);		
	}

	/**
	 * Throws unless path resolves, after canonicalisation, to baseDir itself or somewhere below
	 * it. The trailing separator stops "/cache2" from counting as inside "/cache".
	 */
	private static void checkInside(File baseDir, String path) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = new File(baseDir, path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry path is outside the cache directory: " + path);
		}
	}

	private static void syncFiles(File sourceDir, File destDir, byte[] buffer) throws IOException {
		// Ensure the source directory exists.
		if (!sourceDir.exists() || !sourceDir.isDirectory()) {
			// A missing source directory is not an error; nothing is copied.
			return;
		}
			
		// Ensure the destination directory exists.
		if (!destDir.exists()) {
			destDir.mkdirs();
		}
			
		// Sync the files.
		File[] sourceFiles = sourceDir.listFiles();
		
		// Only regular files are copied; subdirectories are not descended into.
		for (int i = 0; i < sourceFiles.length; i++) {
			File file = sourceFiles[i];
			
			if (file.isFile()) {
				copyIfNewer(file, destDir, buffer);
			}
		}
	}
	
	private static void copyIfNewer(File file, File destDir, byte[] buffer) throws IOException {
		File destFile = new File(destDir, file.getName());
		// Equal timestamps count as up to date. Only a missing destination or a strictly newer
		// source causes a copy.
		long lastModified = file.lastModified();
		
		// Does the dest file need copying?
		if (!destFile.exists() || lastModified > destFile.lastModified()) {
			// TODO: Add locking.
			FileUtils.copy(file, destFile, buffer);
			
			// Ensure that the last modified dates match, so the resource does not
			// get copied again.
			destFile.setLastModified(lastModified);
		}					
	}
}
