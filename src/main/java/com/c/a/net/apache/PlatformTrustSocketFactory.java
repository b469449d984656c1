/*
 * An Apache HttpClient SSLSocketFactory whose sockets come from a TLS SSLContext that checks
 * certificates through PlatformTrustManager. The KeyStore goes only to the superclass constructor.
 */
package com.c.a.net.apache;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public final class PlatformTrustSocketFactory extends SSLSocketFactory {
	
   /**
    * Created with the object, before the constructor body runs; a NoSuchAlgorithmException from
    * getInstance leaves through the constructor.
    */
   SSLContext sslContext = SSLContext.getInstance( "TLS" );

	   public PlatformTrustSocketFactory(final KeyStore keyStore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		super(keyStore);

		// Check server certificates against the platform's trusted CAs
        TrustManager tm = new PlatformTrustManager(this);
        
        // Null key managers and a null random leave those to the provider's defaults; only the
        // trust manager is set here.
        sslContext.init( null, new TrustManager[] { tm }, null );
	}
	   /**
	    * Both overrides take sockets from sslContext rather than from the superclass, so the trust
	    * check applies to new sockets and to sockets layered over an existing one.
	    */
	   @Override
	   public final Socket createSocket()  throws IOException {
	      
		return sslContext.getSocketFactory().createSocket();
		
	   }
	   @Override
	   public final Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException {
		 return sslContext.getSocketFactory().createSocket(socket,host,port,autoClose);
	   }
}
