package com.jalvito.jnlp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Enumeration;

import org.nanode.jnlp.JNLPParser;
import org.nanode.launcher.Descriptor;
import org.nanode.launcher.Launcher;
import org.nanode.launcher.Reference;
import org.nanode.launcher.cache.Cache;
import org.nanode.launcher.cache.CacheEntry;
import org.nanode.launcher.cache.FileCache;

/**
 * Launches a JNLP using a file cache.
 * 
 * The following types of file cache are supported:
 * 
 * 1. Writable
 * The install directory is used as the cache and the application is run
 * from it.
 * 
 * 2. Non-writable
 * A writable cache in the user's home directory. Files are synchronised
 * from the install cache. From this point, it is treated as a writable cache.
 * 
 * Updates are downloaded in the background to an update directory and
 * synchronised into the cache on the next launch.
 */
public class JNLPLauncher {
	/**
	 * The marker in an update directory means a background update finished. Without it, that
	 * directory is not synced into the cache.
	 */
	private static final String MARKER_FILE = "update.completed";
	private static final String UPDATE_PATH = "update";
	private static CacheEntry entry;
	private static File cacheDir;
	/**
	 * cacheDir, entry and updateDir are set by launch before updateCache or the background update
	 * read them.
	 */
	public static File updateDir;
	public static UpdateProgress updateProgress;
	
	public static void main(String[] args) {
		// Expects exactly the descriptor URL and the install path; any other argument count does
		// nothing.
		if (args.length == 2) {
			try {
				URL url = new URL(args[0]);
				String installPath = args[1];
				launch(url, installPath);
			}
			catch (Exception e) {
				// TODO: Log it.
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	private static void launch(URL url, String installPath) throws IOException, ParseException {		
		File installDir = new File(installPath);
		
		FileCache installCache = new FileCache(installDir);
		CacheEntry installEntry = installCache.entryFromDescriptorURL(url);
		
		// Create an update directory in the install directory, if allowed.
		// This will contain any updated resources.
		File installUpdateDir = getUpdateDir(installDir, installEntry);
		
		if (installDir.canWrite()) {
			// Use the install directory for the cache.
			cacheDir = installDir;
			entry = installEntry;
			updateDir = installUpdateDir;
		}
		else {
			// Create a copy in the user's home directory.
			File userCacheDir = FileCache.defaultCacheDirectory();

			if (!userCacheDir.exists()) {
				userCacheDir.mkdirs();
			}
						
			// Copy the cached files, then read the entry from the copied cache.
			CacheManager.syncCachedFiles(installDir, userCacheDir, installEntry);
			Cache userCache = new FileCache(userCacheDir);
			
			entry = userCache.entryFromDescriptorURL(url);
			File userUpdateDir = getUpdateDir(userCacheDir, entry);
			
			// Does the install update directory exist?
			if (installUpdateDir.exists()) {
				// Synchronise the user update cache from the install update cache.
				CacheManager.syncCachedFiles(installUpdateDir, userUpdateDir, entry);
			}
			else {
				// Synchronise the user update cache from the install cache.
				CacheManager.syncCachedFiles(installDir, userUpdateDir, entry);
			}
			
			cacheDir = userCacheDir;
			updateDir = userUpdateDir;
		}
				
		// Must run before backgroundUpdate, whose thread deletes the marker; otherwise a completed
		// earlier update could be dropped instead of applied.
		updateCache();
		
		Cache updateCache = new FileCache(updateDir);
		
		updateProgress = new UpdateProgress();
		// The download runs on its own thread and the application is launched without waiting for
		// it.
		backgroundUpdate(updateCache, url, updateDir);
		
		// Run it.
		Descriptor descriptor = JNLPParser.getEntryDescriptor(entry, false);
		Launcher.launchInternal(descriptor);
	}
	
	public static void updateCache() throws IOException {
		// Check for a completed update.
		if (checkMarker(updateDir)) {
			// Start by deleting the marker, in case the following code fails to complete.
			deleteMarker(updateDir);
			
			// Synchronise.
			CacheManager.syncCachedFiles(updateDir, cacheDir, entry);
		}		
	}
	
	public static void backgroundUpdate(final Cache cache, final URL url, final File dir) throws ParseException {
		Runnable runner = new Runnable() {
			// Any exception leaves the marker deleted, so a failed or partial download is never
			// synced.
			public void run() {
				try {
					// Wait two seconds before updating.
					Thread.sleep(2000);
					
					// Parse the descriptor.
					CacheEntry entry = JNLPParser.parseDescriptor(cache, url);
					// The observer queues each CachedResource the entry reports, for progress
					// display.
					entry.addObserver(updateProgress);
					
					// Get the list of eager resources.
					Descriptor des = JNLPParser.getEntryDescriptor(entry);
					
					// Delete marker, so an incomplete update is not synchronised.
					deleteMarker(dir);
					
					for (Enumeration enumeration = des.getResources().eagerJars()
											; enumeration.hasMoreElements();) {
						Reference jarRef = (Reference) enumeration.nextElement();
						
						entry.addResource(jarRef);
					}

					for (Enumeration enumeration = des.getResources().eagerNativelibs()
											; enumeration.hasMoreElements();) {
						Reference libRef = (Reference) enumeration.nextElement();	
						
						entry.addResource(libRef);
					}
					
					// Set marker, to cause synchronisation if this succeeds.
					setMarker(dir);
				}
				catch (Exception e) {
					// TODO: Log the error.
					e.printStackTrace();
				}
			}
		};

		Thread thread = new Thread(runner);
		thread.setName("Update");
		thread.start();
	}

	/**
	 * Gets the update directory in the specified cache, creating and
	 * synchronising it if the cache is writable.
	 */
	private static File getUpdateDir(File cacheDir, CacheEntry entry) throws IOException {
		// The update directory sits inside the cache as "update" and mirrors the cache layout
		// under it.
		File updateDir = new File(cacheDir, UPDATE_PATH);

		// Create the update directory, ensure the cache is synchronised and return it.
		if (cacheDir.canWrite()) {
			updateDir.mkdirs();
			CacheManager.syncCachedFiles(cacheDir, updateDir, entry);
		}
		
		return updateDir;
	}
	
	public static boolean checkMarker(File dir) {
		File marker = new File(dir, MARKER_FILE);
		return marker.exists();
	}
	
	public static void deleteMarker(File dir) {
		File marker = new File(dir, MARKER_FILE);

		if (marker.exists()) {
			marker.delete();
		}
	}
	
	public static void setMarker(File dir) {
		File marker = new File(dir, MARKER_FILE);

		if (!marker.exists()) {
			try {
				marker.createNewFile();
			} catch (IOException e) {
				// TODO: Log the error.
				e.printStackTrace();
			}
		}
	}
}
