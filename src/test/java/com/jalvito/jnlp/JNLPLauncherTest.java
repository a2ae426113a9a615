/*
 * End-to-end tests of JNLPLauncher and UpdateProgress built on TestApp. TestApp's published main
 * class sets app.ran to "version/argument", so a result such as "1/1" shows which jar and which
 * descriptor ran. Launches run in this VM through TestApp.launch. The read-only case is the
 * exception: it starts a separate java process in a private mount namespace so the install
 * directory can be made read-only. The tests expect the launcher to fetch updates in the
 * background into an "update" folder of the cache and to apply them on a later launch.
 */
package com.jalvito.jnlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nanode.jnlp.JNLPParser;
import org.nanode.launcher.Descriptor;
import org.nanode.launcher.Reference;
import org.nanode.launcher.cache.CacheEntry;
import org.nanode.launcher.cache.FileCache;

public class JNLPLauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void launchesFromWritableInstallCache() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());

		assertEquals("1/1", app.launch());
		// The background update wrote into install/update, and its copy of app.jar keeps the
		// published time of 1e12 ms.
		assertEquals(1000000000000L, new File(app.install, "update/app/Me/App/Resources/app.jar").lastModified());
		assertTrue(new File(app.install, "update/app/Me/App/entry.xml").exists());
	}

	@Test
	public void launchesFromReadOnlyInstallCacheThroughUserCache() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());
		File home = tmp.newFolder("home");
		String install = app.install.getPath();
		// unshare -m gives the child its own mount namespace. The sh script bind-mounts the
		// install directory onto itself, remounts that bind read-only, then execs java with the
		// remaining arguments. sh -c takes the first argument after the script as $0 (the install
		// path) and the rest as "$@". The classpath is target/classes, so the classes must already
		// be compiled.
		Process process = new ProcessBuilder("unshare", "-m", "sh", "-c",
			"mount --bind $0 $0 && mount -o remount,bind,ro $0 && exec \"$@\"", install,
			System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
			new File("target/classes").getAbsolutePath(), JNLPLauncher.class.getName(), app.url.toString(), install)
			.redirectErrorStream(true).start();
		// The "\\A" delimiter makes next() return the whole output up to the end of the stream.
		String output = new Scanner(process.getInputStream()).useDelimiter("\\A").next();

		// The output is passed as the failure message so that a failing run shows the launcher's
		// log.
		assertEquals(output, 0, process.waitFor());
		assertTrue(output, output.startsWith("1/1"));
		// With the install cache read-only, both the entry and its update are expected in the user
		// cache, and nothing is written under install.
		assertTrue(new File(home, ".jnlp/cache/app/Me/App/Resources/app.jar").exists());
		assertTrue(new File(home, ".jnlp/cache/update/app/Me/App/entry.xml").exists());
		assertFalse(new File(install, "update").exists());
	}

	@Test
	public void appliesOnlyCompletedUpdateOnNextLaunch() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());

		// Version 2 has a newer jar time. The next launch still runs version 1 while its
		// background update fetches version 2.
		app.publish("2", 2000000000000L);
		assertEquals("1/1", app.launch());
		// The update downloaded the published version; without its marker it is not applied.
		assertTrue(new File(app.install, "update/update.completed").delete());
		// Without the marker, version 1 runs again. The third launch is expected to run 2/2, so
		// this launch's update must write a new marker.
		assertEquals("1/1", app.launch());
		assertEquals("2/2", app.launch());
		// The descriptor also lists app.jar as a nativelib, so applying the update brings
		// Libraries/app.jar into the install entry, where TestApp had copied only
		// Resources/app.jar.
		assertTrue(new File(app.entryDir, "Libraries/app.jar").exists());
	}

	@Test
	public void updateProgressFollowsDownloads() throws Exception {
		TestApp app = new TestApp(tmp.getRoot());
		// A fresh cache holds no resources, so every addResource call downloads and notifies the
		// observers.
		CacheEntry entry = JNLPParser.parseDescriptor(new FileCache(tmp.newFolder("cache")), app.url);
		final UpdateProgress progress = new UpdateProgress();
		final List announced = new ArrayList();
		entry.addObserver((observable, resource) -> {
			progress.update(observable, resource);
			announced.add(progress.getPercentDone());
		});
		// false reads the entry.xml just written, without fetching the descriptor again.
		Descriptor descriptor = JNLPParser.getEntryDescriptor(entry, false);

		for (Enumeration refs = descriptor.getResources().eagerJars(); refs.hasMoreElements();) {
			entry.addResource((Reference) refs.nextElement());
		}
		// The same app.jar is added a second time as a nativelib, so it goes to Libraries/ and
		// causes a second observed download.
		entry.addResource((Reference) descriptor.getResources().eagerNativelibs().nextElement());

		// Observers get each resource before its transfer starts, so each call reads 0.0. After
		// the last download, progress is expected to read 1.0 with no current resource.
		assertEquals("[0.0, 0.0]", announced.toString());
		assertEquals(1.0f, progress.getPercentDone(), 0);
		assertEquals(null, progress.getCurrentResource());
	}
}
