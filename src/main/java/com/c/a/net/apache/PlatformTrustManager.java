/*
 * An X509TrustManager that hands every client check, server check and issuer query to the first
 * trust manager of the platform's default TrustManagerFactory. That factory is initialised with a
 * null KeyStore, so the system's default CA store is used.
 */
package com.c.a.net.apache;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager implements X509TrustManager {
	
	final PlatformTrustSocketFactory owner;
	
	/** The platform's default trust manager, which every check is passed to. */
	private final X509TrustManager platform;
	
	PlatformTrustManager(final PlatformTrustSocketFactory factory) throws NoSuchAlgorithmException, KeyStoreException {
		owner = factory;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		// Only the first entry is used, cast to X509TrustManager; any other type there would end
		// the constructor with a ClassCastException.
		platform = (X509TrustManager) tmf.getTrustManagers()[0];
	}
	
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		platform.checkClientTrusted(chain, authType);
	}
	
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		platform.checkServerTrusted(chain, authType);
	}
	
	public final X509Certificate[] getAcceptedIssuers() {
		return platform.getAcceptedIssuers();
	}
}
