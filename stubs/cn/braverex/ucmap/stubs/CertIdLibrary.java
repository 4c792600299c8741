/*
 * Loader for the getCertID native stand-in (stubs/native/certid.c, built by Maven into
 * target/native/libcertid.so); UCMapView calls it from a static initializer. Not part of the library.
 */
package cn.braverex.ucmap.stubs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class CertIdLibrary {
	private CertIdLibrary() {}

	/**
	 * Loads the file named by -Ducmap.certid.lib (default target/native/libcertid.so), or else the
	 * "certid" library from java.library.path. Never throws: without the library getCertID throws
	 * UnsatisfiedLinkError when called.
	 */
	public static void load() {
		File f = new File(System.getProperty("ucmap.certid.lib", "target/native/libcertid.so"));
		try {
			if (!f.isFile()) { System.loadLibrary("certid"); return; }
			try {
				System.load(f.getAbsolutePath());
			} catch (UnsatisfiedLinkError e) {
				// A JVM binds a library file to one class loader; another one (a second Robolectric
				// sandbox) loads a copy.
				File copy = File.createTempFile("certid", ".so");
				copy.deleteOnExit();
				Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.load(copy.getAbsolutePath());
			}
		} catch (Throwable e) {
			// left unloaded
		}
	}
}
