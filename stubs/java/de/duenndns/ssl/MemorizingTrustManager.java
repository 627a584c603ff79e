// Stand-in for MemorizingTrustManager's de.duenndns.ssl.MemorizingTrustManager (not the library):
// trusts what the platform's default trust manager trusts; it asks no user and memorizes nothing.
package de.duenndns.ssl;

import android.app.Activity;
import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MemorizingTrustManager implements X509TrustManager {
	private final X509TrustManager defaultTrustManager;

	public MemorizingTrustManager(Context context) {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			X509TrustManager found = null;
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					found = (X509TrustManager) tm;
					break;
				}
			}
			if (found == null) {
				throw new IllegalStateException("no default X509TrustManager");
			}
			defaultTrustManager = found;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stand-in shows no certificate prompt, so no activity is needed to show one. */
	public void bindDisplayActivity(Activity act) {
	}

	public void unbindDisplayActivity(Activity act) {
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
