/*
 * Sends HTTP requests to one settable URL through an Apache HttpClient that the constructor builds
 * once. post() sends a map as URL-encoded form fields, waits for the reply and reads a 200 body
 * fully into a ResponseData. Failures there become numeric status codes instead of exceptions.
 * openStream() sends raw bytes, as a GET when there are none, and returns the live response
 * stream, rethrowing any failure unchecked. Both methods end by closing expired pooled
 * connections, and shutdown() closes the connection manager.
 */
package com.c.a.net.apache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import com.c.a.net.HttpTransport;
import com.c.a.net.ResponseData;

import log.Logger;
import lib.log.LoggerFactory;

public class ApacheHttpTransport implements HttpTransport {
	
	private static Logger logger = LoggerFactory.getLogger(ApacheHttpTransport.class);

	
	/**
	 * HttpClient to use
	 */
	HttpClient client = null;
	
	/**
	 * URL address to request
	 */
	private String url = null;
	
	/**
	 * Initial size of buffer to receive message body in post()
	 * when the content length is unknown; it doubles until the body ends
	 */
	public final int bufferSize = 8192; // 8K
	
	/**
	 * Creates a transport for the given URL
	 * @param urlAddress URL address to request
	 */
	private ApacheHttpTransport(String urlAddress){
    	// urlAddress must be non-null and at least five characters long, or the substring below
    	// throws.
    	url = urlAddress;

    	if (url.substring(0, 5).equalsIgnoreCase("https")) {
			try {
				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with a null stream and null password creates an empty key store.
				trustStore.load(null, null);
				
				logger.logError("Support self sign certificate");
				PlatformTrustSocketFactory sf = new PlatformTrustSocketFactory(trustStore);
				// Strict verification requires the certificate's names to match the requested
				// host.
				sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));
				// The thread-safe manager pools connections for both registered schemes, so one
				// client can serve several threads.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
				client = new DefaultHttpClient(ccm, params);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			// Non-https URLs get a client with the library's default parameters and schemes.
			client = new DefaultHttpClient();
		}
    	
    	// Set the socket buffer size to 32 KB
    	client.getParams().setIntParameter("http.socket.buffer-size", 0x8000);
	}
	
	/**
	 * Constructor to set connect and socket timeout in msec
	 * @param urlAddress URL address to request
	 * @param timeout timeout in milliseconds
	 */
	public ApacheHttpTransport(String urlAddress, int timeout){
		this(urlAddress);
    	// The same value bounds both connecting and each socket read, e.g. 5000 allows 5 seconds
    	// for each.
    	client.getParams().setIntParameter("http.connection.timeout", timeout);
    	client.getParams().setIntParameter("http.socket.timeout", timeout);
    	client.getParams().setIntParameter("http.socket.buffer-size", 0x8000);
		
	}
	
	
	public final ResponseData post(Map m) {
		List<NameValuePair> nameValuePairs = null;
		ResponseData data = new ResponseData();
		data.body = null;
		
		// A null or empty map sends a POST with no body.
		if (m != null && m.size() > 0){
			Set keSet = m.keySet();
			nameValuePairs = new ArrayList<NameValuePair>(m.size());
			for (Iterator ki = keSet.iterator(); ki.hasNext();) {
				// Keys and values must be Strings; this cast runs before the try, so a
				// ClassCastException leaves post() instead of becoming a status code.
				String key = (String) ki.next();
				NameValuePair nvp = new BasicNameValuePair(key, (String) m
						.get(key));
				nameValuePairs.add(nvp);
			}
		}
		
	
		
		HttpPost httppost = new HttpPost();
		try {

			// The URI is parsed on every call, so setUrl changes the target of the next request; a
			// malformed URL lands in the generic catch as 3207.
			httppost.setURI(new URI(url));
			if (nameValuePairs != null ){
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			     
				httppost.setEntity(entity);
			}
		     
			HttpResponse response = client.execute(httppost);
		     
			// The status is recorded before the body is read, so a non-200 reply keeps its code
			// and a null body.
			data.statusCode = response.getStatusLine().getStatusCode();

			// Connection succeed; let`s read bytes from response
			HttpEntity httpEntity = response.getEntity();
			int length;
			int bufSize;
			if (httpEntity != null) {
				// Only a streaming 200 body is read; any other entity is consumed so its
				// connection can be reused.
				if (httpEntity.isStreaming()
						&& response.getStatusLine().getStatusCode() == 200) {
					// get the size of the body
					length = (int) httpEntity.getContentLength();
					// An unknown content length is negative, so reading starts with the 8 KB
					// buffer.
					if (length > 0) {
						bufSize = length;
					} else {
						bufSize = bufferSize;
					}
					byte[] buffer = new byte[bufSize];

					InputStream inStream = httpEntity.getContent();
					int readedSize = 0;
					int i;
					// Example with unknown length and a 10000-byte body: the buffer fills at 8192,
					// doubles to 16384, and the read returns -1 at 10000.
					for (i = 0; i < bufSize;) {
						int readSize = inStream.read(buffer, i, bufSize - i);
						if (readSize == -1) {
							break;
						} else {
							i += readSize;
						}
						// Growth happens only when the length is unknown; with a known length
						// reading stops after exactly that many bytes.
						if (i == bufSize && length <= 0) {
							bufSize *= 2;
							buffer = Arrays.copyOf(buffer, bufSize);
						}
					}
					readedSize = i;

					// A buffer filled exactly is used without copying; a partial one is trimmed
					// (10000 of 16384 becomes 10000 bytes); zero bytes leaves body null.
					if (readedSize == bufSize) {
						data.body = buffer;
					} else if (readedSize > 0) {
						byte[] tmp = new byte[readedSize];
						System.arraycopy(buffer, 0, tmp, 0, readedSize);
						data.body = tmp;
					}

					inStream.close();
				} else {
					httpEntity.consumeContent();
				}
			}
			
		}catch (ConnectTimeoutException e) {
	    	e.printStackTrace();
			// Connect and read timeouts both map to 3205.
			data.statusCode = 3205;
			
		} catch (SocketTimeoutException e) {
	    	e.printStackTrace();
			data.statusCode = 3205;
			
		} catch (ClientProtocolException e) {
	    	// These subclasses of IOException must be caught before it, or they would map to 3206.
	    	e.printStackTrace();
			data.statusCode = 3207;
			
	    } catch (IOException e) {
	    	e.printStackTrace();
			data.statusCode = 3206;
			
		} catch (Exception e) {
	    	e.printStackTrace();
			data.statusCode = 3207;
			
		} finally {
			// Runs after success and failure; it closes only connections whose keep-alive time has
			// passed.
			client.getConnectionManager().closeExpiredConnections();
		}
	    
	    return data;
	   }
	
	
	/**
	 * Opens a stream to read the server`s response
	 * @throws Exception if the request fails or the response is not 200
	 */
	public final InputStream openStream(ByteArrayOutputStream baos) {
		HttpUriRequest httpUriRequest;
		 
		// baos must be non-null; its bytes become the POST entity.
		if (baos.size()==0){
			httpUriRequest = new HttpGet();
		}else{
			HttpPost post = new HttpPost();
			post.setEntity(new ByteArrayEntity(baos.toByteArray()));
			httpUriRequest = post;
		}
		 
		 
		try {
			((HttpRequestBase) httpUriRequest).setURI(new URI(url));
			HttpResponse httpResponse = client.execute(httpUriRequest);
			 
			// Connection succeed; let`s read bytes from response
			HttpEntity httpEntity = httpResponse.getEntity();
			// A missing, non-streaming or non-200 entity is consumed before throwing, so its
			// connection is released.
			if ((httpEntity == null) || (!httpEntity.isStreaming())
					|| httpResponse.getStatusLine().getStatusCode() != 200) {
				logger.logDebug("Http error code:" + httpResponse.getStatusLine().getStatusCode());
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
				throw new Exception("Http error code: "
						+ httpResponse.getStatusLine().getStatusCode());
			} else {
		 
				// The caller owns this stream; closing it releases the connection.
				return httpEntity.getContent();
			}
		} catch (Exception e) {
			// Every failure, including the error-code exception above, is rethrown as is, without
			// a throws clause.
			throw sneakyThrow(e);
		} finally {
			client.getConnectionManager().closeExpiredConnections();
		}
	}
	
	/**
	 * Returns URL address to which post data
	 * 
	 * @return URL address to which post data
	 */
	public final String getUrl(){
		return url;
	}
	
	/**
	 * set URL to send data
	 */
	public final void setUrl(String url){
		// The client keeps the schemes chosen in the constructor; only the target of the next
		// request changes.
		this.url = url;
	}
	
	/**
	 * Shuts down the connection
	 */
	public final void shutdown(){
		// Closes all pooled connections of the client.
		client.getConnectionManager().shutdown();
	}

	/**
	 * Rethrows the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast to T is not checked at runtime, so the original Throwable is thrown unchanged.
		throw (T) t;
	}
	
}
