package com.c.a.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * 
 * The <tt>HttpTransport</tt> interface describes a transport to
 * communicate with a server via HTTP protocol
 *  
 *
 */
public interface HttpTransport {

	/**
	 * Post data to URL using method POST and read server`s response.
	 * 
	 * @param m parameters to send as form fields
	 * @return object that contains response body and response status code
	 */
	public ResponseData post(Map m);
	
	/**
	 * Sends the given bytes (POST, or GET if there are none) and opens
	 * a stream to read the server`s response.
	 * 
	 * @return a stream for read bytes from remote server
	 * @throws Exception if error occurred when trying to open stream
	 */
	public InputStream openStream(ByteArrayOutputStream baos);
	
	/**
	 * Returns URL address to which post data
	 * 
	 * @return URL address to which post data
	 */
	public String getUrl();
	
	/**
	 * Set URL to which post data
	 * 
	 * @param url URL address to which post data
	 */
	public void setUrl(String url);
	
	/**
	 * Shuts down the connection
	 */
	public void shutdown();
}
