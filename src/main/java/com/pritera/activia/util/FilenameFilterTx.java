package com.pritera.activia.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filtro para buscar archivos en un directorio en base a su nombre
 */

public class FilenameFilterTx implements FilenameFilter {

	private String name;

	public FilenameFilterTx(String name) {
		this.name = name;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Matches the whole name ignoring case, in any directory; a null constructor name throws
		// here.
		return this.name.equalsIgnoreCase(name);
	}

}
