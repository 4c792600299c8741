/*
 * Calls UCMapView.getCertID on the Robolectric application twice: before any signed package is
 * installed, where null is expected, and after a package with two signatures is installed through
 * the package manager shadow. The second result must equal the SHA-1 digest of the first signature
 * alone, written as upper-case hex pairs joined by colons.
 */
package cn.braverex.ucmap.openGIS;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import org.robolectric.RuntimeEnvironment;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertIdTest {
	@Test
	public void certIdIsSha1OfTheFirstSignatureOrNull() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertNull(UCMapView.getCertID(ctx));
		byte[] cert = "test signing certificate".getBytes(StandardCharsets.UTF_8);
		PackageInfo pi = new PackageInfo();
		pi.packageName = ctx.getPackageName();
		// The second signature differs from the first, so a digest of anything other than the
		// first signature would fail to match.
		pi.signatures = new Signature[] { new Signature(cert), new Signature(new byte[] { 1, 2 }) };
		shadowOf(ctx.getPackageManager()).installPackage(pi);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(cert))
			hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
		// A SHA-1 digest has 20 bytes, which give 40 hex digits plus 19 colons, 59 characters in
		// all.
		assertEquals(59, hex.length());
		assertEquals(hex.toString(), UCMapView.getCertID(ctx));
	}
}
