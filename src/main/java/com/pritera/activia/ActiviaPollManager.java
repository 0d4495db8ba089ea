package com.pritera.activia;

import com.pritera.activia.util.FileCopy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.sadun.util.polling.BasePollManager;
import org.sadun.util.polling.FileFoundEvent;

/**
 * Reacts to STATUS.SLT in an activia terminal dir and forwards that terminal's files to its sitel
 * upload dir.
 */
public class ActiviaPollManager extends BasePollManager {

	private static Logger logger = 
		Logger.getLogger(ActiviaPollManager.class);  
	private static final String SVL_0 = "_svl.0";
	public static final String STATUS_SLT = "STATUS.SLT";
	public static final String CLICAB_SLT = "CLICAB.SLT";
	public static final String EMPRESAS = "empresas.properties";
	
	public void fileFound(FileFoundEvent event) {
		File estadoFile = event.getFile();
		if (!estadoFile.getName().equalsIgnoreCase(STATUS_SLT))
			return;
		// nombre real del archivo de estado (conserva el case)
		String status = estadoFile.getName();
		// Map keys are built from the -a path, which JActivia keeps absolute, so this lookup matches.
		String activiaTerm = event.getDirectory().getAbsolutePath();
		String termDir = ActiviaMap.getInstance().
					 	 getTx(activiaTerm).
					 	 getSitelDir();
		ActiviaTx tx = ActiviaMap.getInstance().
		 	 			getTx(activiaTerm);

		// Leo el archivo de estado, si corresponde primero copio los activia files
		// luego envio los archivos y cambio el estado
		
		// leer STATUS.SLT
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(estadoFile.getAbsolutePath()));
			// Only the first character is the state; an empty file reads -1 and is logged as an
			// error.
			int estado = reader.read();
			reader.close();
			if (estado != -1) {
				if (estado == 'C' || estado == 'c') {
					// salvo el nombre actual de los files (por si cambio el case)
					File[] activiaFiles = (new File(activiaTerm)).listFiles();
					String name;
					for (int i = 0; i < activiaFiles.length; i++) {
						name = activiaFiles[i].getName();
						logger.debug(new StringBuffer("preservando case ").append(name).toString());
						// The upper-cased key lets later lookups by STATUS_SLT or CLICAB_SLT find
						// the real name in whatever case it has.
						tx.putFile(name.toUpperCase(), name);
					}
					sendTx(activiaTerm, 
						   termDir, 
						   status, 
						   tx.getSitelRootDir());
				}
			} else {
				logger.error(
					new StringBuffer("Error reading from ")
						.append("[")
						.append(estadoFile.getAbsolutePath())
						.append("]")
						.toString()
				);
			}
		} catch (Exception e) {
			logger.fatal(e);
		}
	}

	private void sendTx(
			String activiaDir, 
			String sitelDir, 
			String status,
			String sitelRootDir) throws Exception {
		
		logger.info(
			new StringBuffer("Procesando tx [").
				append(activiaDir).
				append("] en [").
				append(sitelDir).
				append("]").
				toString()
		);
		StringBuffer temp = new StringBuffer(30);
		temp.append(sitelDir).append(File.separatorChar);
		temp.append("upload");
		String uploadDir = temp.toString();
		logger.debug(
			new StringBuffer("changing status to [P] in ").
				 append(status).toString()
		);
		// estado como "pendiente"
		BufferedWriter writer = 
			new BufferedWriter(
					new FileWriter(
						new StringBuffer(activiaDir).
							append(File.separator).
							append(status).toString()));
		// Pending is written first, so a later poll of STATUS.SLT sees 'P' and does not send
		// again.
		writer.write('P');
		writer.close();
		
		// leo CLICAB.SLT para armar la linea de _svl.0
		ActiviaTx activiaTx = ActiviaMap.getInstance().
							  getTx(activiaDir);
		String path = 
			new StringBuffer(activiaDir).
				append(File.separator).
				append(activiaTx.getFile(CLICAB_SLT)).
				toString();

		// This must run before the loop below, which deletes CLICAB from the activia dir.
		String svlLine = getSvl0(path, sitelRootDir);

		File dir = new File(activiaDir);
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			String src = 
				new StringBuffer(activiaDir).
				append(File.separator).
				append(files[i]).
				toString();
			String dst = 
				new StringBuffer(uploadDir).
				append(File.separator).
				append(files[i]).
				toString();
			logger.debug(
				new StringBuffer("copying ").
					append(src).append(" to ").append(dst).toString()
			);

       		FileCopy.copy(src, dst);
            // Every file is copied to upload; all but the status file are then removed from the
            // activia dir.
            if (!files[i].equals(activiaTx.getFile(STATUS_SLT))) {
            	logger.debug(new StringBuffer("Eliminando archivo: ").append(src).toString());
            	File file = new File(src);
            	file.delete();
            }
		}

		// elimino el archivo estado.rsp anterior
		temp.setLength(0);
		// Any previous estado.rsp is removed before _svl.0 appears in upload.
		temp.append(sitelDir).append(File.separatorChar);
		temp.append(SitelPollManager.ESTADO_RSP);
		File rspFile = new File(temp.toString());
		if (rspFile.exists()) {
			if (!rspFile.delete()) 
				logger.debug(
					new StringBuffer("error deleting ").append(temp.toString())
					.toString()
				);
		}

		// creo _svl.0
		String svl0 = 
			new StringBuffer(uploadDir).
				append(File.separator).
				append(SVL_0).
				toString();
		logger.debug(
			new StringBuffer("writing ").
				append(svl0).
				toString());
		// _svl.0 is written only after every data file is already in upload.
		writer = new BufferedWriter(new FileWriter(svl0));
		writer.write(svlLine);
		writer.close();

        // Creo el archivo corresponiente en el directorio tx
        int barPos = sitelDir.lastIndexOf(File.separatorChar);
        // Creates an empty marker in a sibling tx dir, so /s/term01 gives /s/tx/term01. sitelDir
        // always has a separator, since createSitelTerm builds it.
        String tx = 
        	new StringBuffer(sitelDir.substring(0, barPos)).
        		append(File.separator).
        		append("tx").
        		append(File.separator).
        		append(sitelDir.substring(barPos + 1)).toString();
		logger.debug(new StringBuffer("writing ").append(tx).toString());
        writer = new BufferedWriter(new FileWriter(tx));
        writer.close();
		
	}

	/**
	 * Builds the _svl.0 line, "V9011101" by default. Files of at least 337 chars give the 6 chars
	 * at offset 192; files of 227 to 336 chars give those at offset 182. That code is looked up in
	 * _sitel.emp. The first matching line replaces chars 4-7 with its columns 8-9 and 40-41,
	 * giving "V901" + "ab" + "cd". The newline is added only when the code is non-blank and
	 * _sitel.emp reads without error; any exception keeps the default line and is logged.
	 */
	private String getSvl0(String clicab, String sitelRootDir) throws Exception {
		StringBuffer line = new StringBuffer("V9011101");
		StringBuffer sb = new StringBuffer(6);
    	FileReader reader = null;
    	char[] buffer;
		long len;

		File file = new File(clicab);
		len = file.length(); 
        reader = new FileReader(file);
        buffer = new char[(int) len];
        reader.read(buffer);
        reader.close();
        if (len >= 337) {
        	sb.append(buffer, 192, 6);
        } else if (len >= 227) {
			sb.append(buffer, 182, 6);
        }
        
        String temp = sb.toString();
        if (temp.trim().length() > 0) {
			BufferedReader bReader = null;
        	try {
				boolean encontro = false;
				File svlFile = new File(
						new StringBuffer(sitelRootDir).
							append(File.separatorChar).
							append("_sitel.emp").toString());
				FileInputStream fis = new FileInputStream(svlFile);
				bReader = new BufferedReader(new InputStreamReader(fis));
								
				String linea = null;
				// Reading stops at end of file, at the first empty line, or after a match.
				while (((linea = bReader.readLine()) != null) && (linea.length() > 0) && !encontro) {
					if (temp.trim().equalsIgnoreCase(linea.substring(10,10+temp.trim().length()))) {
						line.replace(4, 8, new StringBuffer(linea.substring(8,10)).append(linea.substring(40, 42)).toString());
						encontro = true;
					}
				}
				line.append("\n");
        	} catch (Exception e) {
        		logger.error(e);
        	} finally {
        		if (bReader != null)
        			bReader.close();
        	}
        }

		return line.toString();
	}
	
}
