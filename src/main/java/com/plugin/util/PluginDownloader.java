/*
 * Downloads one URL into a temporary file on its own thread and reports progress to registered
 * listeners. run calls downloadFile, which first calls initialFile to open the connection, check
 * the status and copy the response headers into a map with upper-cased keys. downloadFile then
 * reads Content-Length, streams the body in 1024-byte blocks and fires events along the way.
 * Listeners receive either a completed event with the file or a failed event with a negative code.
 * Add listeners before start, and call finish only when the file is no longer needed.
 */
package com.plugin.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class PluginDownloader extends Thread {
	
	private static final String CLASSNAME		= "PluginDownloader";
	private static final String HTTP_LEN		= "CONTENT-LENGTH";
	private static final String HTTP_AGT		= "USER-AGENT";
	private static final int HTTP_400			= 400;
	
	/**
	 * Length of each read request and of the copy buffer.
	 */
	private int byteLen = 1024;
	
	private File file = null;
	private HttpURLConnection connection = null;
	/**
	 * Response headers keyed by upper-cased name, so a lookup such as CONTENT-LENGTH works
	 * whatever casing the server used; stays null if the response had no keyed headers.
	 */
	private HashMap header = null;
	
	private String id = null;
	private String source = null;
	/**
	 * PluginDownloaderIntf objects created on the first addListener; events reach them in
	 * registration order on the downloader thread.
	 */
	private Vector listener = null;
	
	public PluginDownloader(String src, String id){
		this.source = src;
		this.id = id;
	}
	
	/* Opens the connection and collects the response headers.
	 * Returns 0 on success, -201 on HTTP error, -202 on malformed URL,
	 * -2 on I/O error and -1 on any other error. */
	private int initialFile(String data){
		try{
			connection = (HttpURLConnection)new URL(data).openConnection();
			connection.setRequestProperty(HTTP_AGT, "Pukka-J");
			
			int status = connection.getResponseCode();
			
			if( status >= HTTP_400){
				System.err.println("HTTP error: " + status );
				return -201;
			}
			
			String tag = null;
			// The index starts at 1 because index 0 holds the status line, whose key is null and
			// would end the loop at once.
			for(int i=1;(tag = connection.getHeaderFieldKey(i))!=null;i++){
				if( header == null)
					header = new HashMap();
				header.put(tag.toUpperCase(), connection.getHeaderField(tag));
			}
			
			data = tag = null;
			
			return 0;
		}catch(MalformedURLException me){
			System.err.println(CLASSNAME + ".initialFile():Malformed URL exception");
			return -202;
		}catch(IOException ie){
			System.err.println(CLASSNAME + ".initialFile():I/O exception");
			return -2;
		}catch(Exception e){
			System.err.println(CLASSNAME + ".initialFile():Unknown exception - " + e.toString());
			return -1;
		}
	}
	
	private int downloadFile(){
		int code = -1;
		
		if( (code = initialFile(this.source)) != 0 )
			return code;
		
		String size = null;
		long len = -1;
		Object value = (header == null) ? null : header.get(HTTP_LEN);
		// Without a Content-Length header the method stops here and returns -1 without reading the
		// body.
		if( value == null || (size = value.toString())==null)
			return (int)len;
		
		// An exception thrown by a listener's downloadLength also lands in this catch, so it is
		// reported as -3 just like an unparsable length.
		try{
		len = Long.parseLong(size);
			fireDownloadLength(len);
		}catch(Exception e){
			return -3;
		}
		
		try{
			InputStream is = connection.getInputStream();
			if( is == null )
				return -1;
			
			// The temp file name starts with "plugin" and, because the suffix is null, ends in
			// ".tmp".
			this.file = File.createTempFile("plugin", null);
			
			FileOutputStream fos = new FileOutputStream(this.file);
			
			byte[] data = new byte[byteLen];
			int read = -1, count = 0;
			
			while((read=is.read(data, 0, byteLen))>-1){
				fos.write(data, 0, read);
				// Listeners get the running total rather than the block size: reads of 1024, 1024
				// and 500 bytes fire 1024, 2048 and 2548.
				fireDownloading(count+=read);
			}
					
			fos.close();
			is.close();
			
			data = null;
			
			return 0;
		}catch(IOException ie){
			System.err.println(CLASSNAME + ".downloadFile():I/O exception");
			return -2;
		}catch(Exception e){
			System.err.println(CLASSNAME + ".downloadFile():Unknown exception - " + e.toString());
			return -1;
		}
	}
	
	private void fireDownloadCompleted(){
		if( this.listener != null ){
			for(int i=0;i<this.listener.size();i++)
				((PluginDownloaderIntf) this.listener.get(i)).downloadCompleted(this,this.id,this.file);
		}
	}
	
	private void fireDownloadFailed(int code){
		if( this.listener != null ){
			for(int i=0;i<this.listener.size();i++)
				((PluginDownloaderIntf) this.listener.get(i)).downloadFailed(this,this.id,code);
		}
	}
	
	private void fireDownloadLength(long len){
		if( this.listener != null ){
			for(int i=0;i<this.listener.size();i++)
				((PluginDownloaderIntf) this.listener.get(i)).downloadLength(this,this.id,len);
		}
	}
	
	private void fireDownloading(long byt){
		if( this.listener != null ){
			for(int i=0;i<this.listener.size();i++)
				((PluginDownloaderIntf) this.listener.get(i)).downloading(this,this.id,byt);
		}
	}
	
	public boolean addListener(PluginDownloaderIntf i){
		if( this.listener == null )
			this.listener = new Vector();
		return this.listener.add(i);
	}
	
	public boolean removeListener(PluginDownloaderIntf i){
		if( this.listener == null )
			return false;
		return this.listener.remove(i);
	}
	
	/**
	 * Deletes the downloaded file and clears the connection, headers and id. Call it only after
	 * listeners are done with the File passed to downloadCompleted; listeners stay registered.
	 */
	public void finish(){
		if( this.connection != null )
			this.connection.disconnect();
		if( this.header != null )
			this.header.clear();
		if( this.file != null )
			this.file.delete();
		this.file = null;
		this.connection = null;
		this.header = null;
		this.id = null;
	}
	
	public void run(){
		int code = -1;
		
		if( (code = downloadFile()) == 0 )
			fireDownloadCompleted();
		else
			fireDownloadFailed(code);
	}
	
}
