/*
 * Fetches HTTP resources into local files while computing their MD5, and can also return the first
 * line of a fetched resource as a string. Relative paths are appended to the base URL given to the
 * constructor, unless the caller asks for the path to be used as a whole URL. downloadData writes
 * to a temp file through downloadFile, reads one line from it and deletes it. downloadFile streams
 * 4 KB chunks into both the digest and the output file and returns the lowercase hex MD5.
 */
package com.elnomex.freshupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FreshDownloader {

        private String serverBase = "https://www.shop.example/xmlconnect/freshupdate";

	public FreshDownloader(String url){
		serverBase = url;
	}

	private String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
			for (int i = 0; i < md5Bytes.length; i++) {
				// Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair:
				// byte 0x0a gives 10+256=266, "10a", then "0a"; byte -1 masks to 255, giving
				// "1ff", then "ff".
				returnVal += Integer.toString( ( md5Bytes[i] & 0xff ) + 0x100, 16).substring( 1 );
			}
		return returnVal.toLowerCase();
	}

	// download a single file, the contents of which must be a string
	public String downloadData(String relativeUrl) throws IOException, NoSuchAlgorithmException, FileNotFoundException
	{
		File tmp = File.createTempFile("fresh",null);
		downloadFile(relativeUrl,tmp);
		BufferedReader reader = new BufferedReader(new FileReader(tmp));
		String data = reader.readLine();
		reader.close();
		tmp.delete();
		return data;
	}

	public String downloadFile(String relativeUrl, File file) throws IOException, NoSuchAlgorithmException, FileNotFoundException
	{
	  return downloadFile(relativeUrl, file, false);
	}
	public String downloadFile(String relativeUrl, File file, boolean treatAsWhole) throws IOException, NoSuchAlgorithmException, FileNotFoundException 
	{
		HttpURLConnection conn = null;
		InputStream istream = null;
		FileOutputStream fileOut = null;
		MessageDigest digest;
		String md5;
		String fullUrl;
		
		if( treatAsWhole ) {
		  fullUrl = relativeUrl;
		} else {
		  fullUrl = serverBase + relativeUrl;
		}
		try {
		    URL url = new URL(fullUrl);
			conn = (HttpURLConnection) url.openConnection();
			istream = conn.getInputStream();
			fileOut = new FileOutputStream(file);
			int count;
			byte[] buffer = new byte[4096];
			digest = MessageDigest.getInstance("MD5");
			while((count = istream.read(buffer)) != -1) {
				digest.update(buffer,0,count);
				fileOut.write(buffer,0,count);
			}
			byte[] md5Bytes = digest.digest();
			md5 = convertHashToString(md5Bytes);

		} catch (IOException e) {
			// leave no partial file behind
			file.delete();
			throw e;
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown from the try
			// block.
			try {
				if (fileOut != null) {
					fileOut.close();
				}
				if (istream != null) {
					istream.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {}
		}
		return md5;
	}

}
