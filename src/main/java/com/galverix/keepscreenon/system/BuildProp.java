/*
 * Reads build.prop from the system root directory into a Properties object once per instance.
 * Lookups return null or the caller's default for missing keys. Instances come only from create(),
 * which throws IOException when the file can't be read, and the stream is closed even if parsing
 * fails.
 */
package com.galverix.keepscreenon.system;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {

	private final Properties properties;
	  
	private BuildProp() throws IOException {
	    FileInputStream fis = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
	    this.properties = new Properties();
	    try {
	        this.properties.load(fis);
	    } finally {
	        fis.close();
	    }
	   }
	 
	public static BuildProp create() throws IOException {
	    return new BuildProp();
	   }
	 
	public String get(String key) {
	    return this.properties.getProperty(key);
	   }
	 
	public String getOrDefault(String key, String defaultValue) {
	    return this.properties.getProperty(key, defaultValue);
	   }
}
