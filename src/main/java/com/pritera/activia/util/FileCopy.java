package com.pritera.activia.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Copia de archivos entre directorios
 */

public class FileCopy {

	/**
	 * Copies the file src to the path dst, overwriting dst if it is there.
	 */
	public static void copy(String src, String dst) throws IOException {
		Files.copy(Paths.get(src), Paths.get(dst), StandardCopyOption.REPLACE_EXISTING);
	}

}
