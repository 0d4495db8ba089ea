/*
 * Keeps one shared registry, made on the first getInstance call, from each activia terminal path
 * to its ActiviaTx.
 */
package com.pritera.activia;

import java.util.HashMap;
import java.util.Iterator;

public class ActiviaMap {

	private static ActiviaMap instance = null;
	private HashMap terms = new HashMap();
	
	private ActiviaMap() { }
	
	public static ActiviaMap getInstance() {
		if (instance == null) {
			instance = new ActiviaMap();
		}
		return instance;
	}
	
	public void putTx(String key, ActiviaTx tx) {
		terms.put(key, tx);
	}
	
	public ActiviaTx getTx(String key) {
		return (ActiviaTx) terms.get(key);
	}
	
	/**
	 * Reverse lookup: scans the records and returns the activia directory of the first whose sitel
	 * directory equals the argument, or null if none does.
	 */
	public String getActiviaTerm(String sitelTerm) {
		String activiaTerm = null;
		ActiviaTx activiaTx;
		for (Iterator it = terms.values().iterator(); it.hasNext();) {
			activiaTx = (ActiviaTx) it.next();
			if (activiaTx.getSitelDir().equals(sitelTerm)) {
				activiaTerm = activiaTx.getActiviaDir();
				break;
			}
		}
		return activiaTerm;
	}
}
