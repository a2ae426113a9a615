/*
 * Lays out, under a root folder, a "web" folder that serves as the publish site through file URLs.
 * It also lays out an "install" cache whose app/Me/App entry already holds version 1, matching the
 * vendor Me and title App in the descriptor. publish overwrites the site's jar and descriptor in
 * place. launch runs the launcher on the install cache in this VM and then waits for its
 * background update.
 */
package com.jalvito.jnlp;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/**
 * A published one-class application and an install cache that holds it.
 */
class TestApp {
	final File web;
	final File install;
	final File entryDir;
	final URL url;

	TestApp(File root) throws Exception {
		web = new File(root, "web");
		install = new File(root, "install");
		entryDir = new File(install, "app/Me/App");
		web.mkdirs();
		new File(entryDir, "Resources").mkdirs();
		url = new File(web, "app.jnlp").toURI().toURL();
		// The site must be published first, so that its jar and descriptor exist to be copied into
		// the cache below.
		publish("1", 1000000000000L);
		// COPY_ATTRIBUTES keeps the jar's 1e12 ms time, so the cached copy is at least as new as
		// the site's jar and is not fetched again.
		Files.copy(new File(web, "app.jar").toPath(), new File(entryDir, "Resources/app.jar").toPath(),
			StandardCopyOption.COPY_ATTRIBUTES);
		Files.copy(new File(web, "app.jnlp").toPath(), new File(entryDir, "entry.xml").toPath());
	}

	/**
	 * Publishes a jar whose main class records "version/argument", and a
	 * descriptor that passes the version as its argument.
	 */
	void publish(String version, long time) throws Exception {
		File source = new File(web, "App.java");
		// The class sets app.ran as well as printing it, so in-process launches can be read back
		// without capturing standard output.
		Files.write(source.toPath(), ("public class App { public static void main(String[] a) { String s = \""
			+ version + "/\" + a[0]; System.setProperty(\"app.ran\", s); System.out.println(s); } }").getBytes());
		// Needs a JDK, since getSystemJavaCompiler returns null when no compiler is present.
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", web.getPath(), source.getPath());
		File jar = new File(web, "app.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new JarEntry("App.class"));
		out.write(Files.readAllBytes(new File(web, "App.class").toPath()));
		out.close();
		// The time is set after close, so that no later write changes it.
		jar.setLastModified(time);
		// The codebase is the web folder's URI, so each href resolves to the site's files. app.jar
		// is listed as both a jar and a nativelib.
		Files.write(new File(web, "app.jnlp").toPath(), ("<jnlp codebase=\"" + web.toURI() + "\" href=\"app.jnlp\">"
			+ "<information><title>App</title><vendor>Me</vendor></information>"
			+ "<resources><jar href=\"app.jar\"/><nativelib href=\"app.jar\"/></resources>"
			+ "<application-desc main-class=\"App\"><argument>" + version + "</argument></application-desc></jnlp>").getBytes());
	}

	/**
	 * Runs the launcher on the install cache and waits for its update.
	 */
	String launch() throws Exception {
		JNLPLauncher.main(new String[] { url.toString(), install.getPath() });
		String ran = System.getProperty("app.ran");

		// Joins every live thread named "Update", so its files are in place before the caller
		// checks them. A thread that has already ended is not in the set.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Update")) {
				thread.join();
			}
		}

		return ran;
	}
}
