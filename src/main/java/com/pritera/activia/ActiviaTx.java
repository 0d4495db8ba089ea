/*
 * Bundles one terminal's activia directory, sitel directory and sitel root, fixed at construction,
 * with a name map that callers fill through putFile; getFile returns null for a key never put.
 */
package com.pritera.activia;

import java.util.HashMap;

public class ActiviaTx {

	private HashMap files = new HashMap(3);
	private String activiaDir;
	private String sitelDir;
	private String sitelRootDir;
	
	public ActiviaTx(String activiaDir, String sitelDir, String sitelRootDir) {
		this.activiaDir = activiaDir;
		this.sitelDir = sitelDir;
		this.sitelRootDir = sitelRootDir;
	}
	
	public void putFile(String key, String file) {
		files.put(key, file);
	}
	
	public String getFile(String key) {
		return (String) files.get(key);
	}
	
	public String getActiviaDir() {
		return activiaDir;
	}
	
	public String getSitelDir() {
		return sitelDir;
	}
	
	public String getSitelRootDir() {
		return sitelRootDir;
	}
	
}
