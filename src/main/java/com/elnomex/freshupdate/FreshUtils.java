/*
 * Helpers for tagged debug logging, running external commands, and generating random ids. The
 * shell helpers run rm or ln through Runtime.exec and return the process exit code, or -1 when the
 * command could not run or was interrupted. generateAppid builds a 32-character string from the
 * sixteen characters a–f and 0–9.
 */
package com.elnomex.freshupdate;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

// This place can be used for general utility class
public class FreshUtils {

        public static final String TAG = "FreshUpdate";
  	private final String appidChars = "abcdef0123456789";
	private FreshDownloader freshDownloader;

	public FreshUtils() {

	}
	public void log(String tag, String message) {
		Log.d(tag, message);
	}

	public int createSymlink(String source, String link)
	{
		int retVal = -1;
		try {
			try {
				File linkFile = new File(link);
				// An existing entry at link is removed first, and rm's exit code is ignored. Only
				// ln's exit code is returned.
				if (linkFile.exists()) {
					String[] args1 = { "rm",link };
					executeCommand(args1);
				}
				String[] args = { "ln","-sf",source,link  };
				retVal = executeCommand(args);
			} catch (IOException e) {
				log(TAG,e.getMessage());
			}
		} catch (Throwable e) {
		}
		return retVal;
	}
	public int removeRecursively(String path)
	{
		int retVal = -1;
		try {
			try {
				
				String[] args = { "rm","-r",path };
				retVal = executeCommand(args);
				
			} catch (IOException e) {
				log(TAG,e.getMessage());
			}
		} catch (Throwable e) {
		}
		return retVal;
	}

	/**
	 * Output is read until stderr is exhausted, then stdout, so the child does not block on a full
	 * pipe before waitFor. An interruption destroys the process, and any failure returns -1 in
	 * place of an exit code.
	 */
	public int executeCommand(String[] args) throws IOException, InterruptedException
	{
		int val = -1;
		Process proc = null;
			try {
				proc = Runtime.getRuntime().exec(args);

				InputStream is_err = proc.getErrorStream();
				InputStreamReader isr_err = new InputStreamReader(is_err);

				InputStream is_inp = proc.getInputStream();
				InputStreamReader isr_inp = new InputStreamReader(is_inp);			

				//B.C SOME TIME CHILD PROCESS GO IN WAIT STATE SO DID IT
				BufferedReader br = new BufferedReader(isr_err);
				while(br.readLine() != null);
				br.close();

				BufferedReader br1 = new BufferedReader(isr_inp);
				while(br1.readLine() != null);
			    br1.close();

				val = proc.waitFor();

			} catch (InterruptedException e) {
				if (proc != null)
				{
					proc.destroy();
				}
			} catch (Throwable e) {
			}
		
		return val;
	}

	public String generateAppid() {
		Random random = new Random();
		String appid = generateString(random,appidChars,32);
		return appid;
	}

	/**
	 * Each of the length positions is filled with a character picked independently at random from
	 * characters.
	 */
	private String generateString(Random rng, String characters, int length)
	{
	    char[] text = new char[length];
	    for (int i = 0; i < length; i++)
	    {
	        text[i] = characters.charAt(rng.nextInt(characters.length()));
	    }
	    return new String(text);
	}


}
