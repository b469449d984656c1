package com.c.a.net.apache;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	
	final TrustingSocketFactory owner;
	
	TrustAllManager(final TrustingSocketFactory factory) {
		owner = factory;
	}
	
	public final void checkClientTrusted(final X509Certificate[] chain, final String authType) {
	}
	
	public final void checkServerTrusted(final X509Certificate[] chain, final String authType) {
	}
	
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
