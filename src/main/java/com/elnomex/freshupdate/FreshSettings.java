package com.elnomex.freshupdate;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

public class FreshSettings {

	private HashMap<String, String> settingsHash = new HashMap<String, String>();
	private static String settingsFile = "settings.config";

	public FreshSettings(BufferedReader settingsFileReader) {
		if (settingsFileReader != null) {
			init(settingsFileReader);
		}
	}

	public void init( BufferedReader reader ) {
		// A read error stops parsing quietly, and the keys read so far stay.
		try {
			String line;
			while((line = reader.readLine()) != null) {
				String[] values = line.split(":", 2);
				if (values.length > 1) {
					settingsHash.put(values[0].trim(),values[1].trim());
				}
			}
			reader.close();
		} catch (IOException e) {
		} finally {
			if( reader != null ) {
				try {
					reader.close();
				} catch( IOException e ) {
				}
			}
		}
	}

	public String getData(String key) {
		return settingsHash.containsKey(key) ? settingsHash.get(key) : null;
	}
	public String getFreshUpdateUrl() {
		return settingsHash.containsKey("freshupdate_url") ? settingsHash.get("freshupdate_url") : null;
	}
	public String getFreshAppUrl() {
		return settingsHash.containsKey("freshapp_url") ? settingsHash.get("freshapp_url") : null;
	}
}
