/*
 * Gives Robolectric's package manager the signature reading that `getPackageArchiveInfo` lacks.
 * Robolectric parses the archive without signatures. Then, when GET_SIGNATURES was asked for, the
 * archive is opened as a verifying JarFile and every non-META-INF entry is read to the end. Each
 * entry's code signers are collected, and the signers' certificates become the Signature array,
 * which the app can compare with the installed package's signatures set by AndroidPart.
 */
package com.u3u2.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Android's part that Robolectric lacks: an archive's v1 signatures, read by the JDK's own jar
 * verification, as Android's package manager reads them.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedArchiveShadow extends ShadowApplicationPackageManager {

	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
		// The GET_SIGNATURES bit is cleared for the parent call, so only `signersOf` supplies
		// signatures. A null result from the parent stays null.
		PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
		if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
			info.signatures = signersOf(archiveFilePath);
		}
		return info;
	}

	// the certificates that signed every entry, or null when an entry is unsigned or altered
	private static Signature[] signersOf(String path) {
		CodeSigner[] signers = null;
		// `true` turns on verification: a changed entry throws SecurityException while it is read.
		try (JarFile jar = new JarFile(path, true)) {
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				// META-INF holds the signature files themselves, which carry no signers.
				// Directories have no content to verify.
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) != -1) {
						// reading to the end is what verifies the entry
					}
				}
				// Signers are only known once the entry has been read fully. The array kept is the
				// last entry's; each earlier one must merely be non-null.
				signers = entry.getCodeSigners();
				if (signers == null) {
					return null;
				}
			}
		} catch (IOException | SecurityException e) {
			return null;
		}
		// An archive with no entries outside META-INF yields no signatures.
		if (signers == null) {
			return null;
		}
		Signature[] signatures = new Signature[signers.length];
		for (int i = 0; i < signers.length; i++) {
			try {
				// The first certificate in a signer's path is the signer's own, which is the one
				// compared with the installed app's debug-key certificate.
				signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
			} catch (CertificateEncodingException e) {
				return null;
			}
		}
		return signatures;
	}
}
