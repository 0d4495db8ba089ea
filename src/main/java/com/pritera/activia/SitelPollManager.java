/*
 * Answers an activia terminal once sitel replies: fileFound reads the first line of estado.rsp
 * from a sitel terminal directory and maps that directory back to its activia terminal through
 * ActiviaMap. A reply beginning with "0" copies the .slt and .prn files of the sitel download
 * folder to the terminal, keeping the name case that ActiviaPollManager recorded; any other reply
 * writes a fixed-width seresp.slt error record instead. In both cases the terminal's status file
 * is then overwritten with 'S'.
 */
package com.pritera.activia;

import com.pritera.activia.util.FileCopy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.sadun.util.polling.BasePollManager;
import org.sadun.util.polling.FileFoundEvent;

public class SitelPollManager extends BasePollManager {

	/**
	 * Logs under the ActiviaPollManager category, so log4j settings for that class govern these
	 * messages too.
	 */
	private static Logger logger = 
		Logger.getLogger(ActiviaPollManager.class);  

	public static final String ESTADO_RSP = "estado.rsp";

	public void fileFound(FileFoundEvent event) {
		File estadoFile = event.getFile();
		if (!estadoFile.getName().equalsIgnoreCase(ESTADO_RSP))
			return;

		// Leo el estado.rsp
		BufferedReader reader = null;
		String line = null;
		try {
			reader = new BufferedReader(new FileReader(estadoFile));
			line = reader.readLine();
			reader.close();
		} catch (Exception e) {
			logger.error(e);
		}

		// An empty or unreadable estado.rsp leaves line null, and then nothing is copied, written
		// or changed.
		if (line != null) {
			logger.info(new StringBuffer("response [")
								.append(line)
								.append("]").toString());
			// dstDir is also the ActiviaMap key for the terminal, since JActivia stores the same
			// path as key and as activia directory.
			String dstDir = 
				ActiviaMap.
					getInstance().
					getActiviaTerm(
						event.getDirectory().getAbsolutePath());
			String src;
			String dst;


			// acknowledged message
			if (line.startsWith("0")) {
				// mandar los files a la maquina activia
				FilenameFilter sltFilter = 
					new FilenameFilter() {
						// Only all-lower or all-upper extensions pass: "a.slt" and "A.SLT" do,
						// "a.Slt" does not.
						public boolean accept(File dir, String name) {
							if (name.endsWith(".slt") || 
								name.endsWith(".SLT") ||
								name.endsWith(".prn") ||
								name.endsWith(".PRN"))
								return true;
							return false;
						}
					};

				// por los files encontrados copiarlos a la maquina activia
				File downloadDir =	new File(
					new StringBuffer(event.getDirectory().getAbsolutePath()).
						append(File.separator).
						append("download").
						toString());
				// When the reply starts with "0", .slt and .prn files in download are copied back
				// to the activia terminal; with no download dir there is nothing to copy.
				String[] downloadFiles = downloadDir.list(sltFilter);
				String temp;
				for (int j = 0; downloadFiles != null && j < downloadFiles.length; j++) {
					src = new StringBuffer(downloadDir.getAbsolutePath()).
								  append(File.separator).
								  append(downloadFiles[j]).toString();
					dst = new StringBuffer(dstDir).
							  append(File.separator).toString();
					
					// Names ActiviaPollManager recorded are keyed in upper case, so a download
					// file "CLICAB.SLT" is written as "clicab.slt" if the terminal sent it that
					// way; unrecorded names are kept as found.
					temp = 
						ActiviaMap.getInstance()
								  .getTx(dstDir)
								  .getFile(downloadFiles[j].toUpperCase());
					if (temp == null) {
						dst = new StringBuffer(dst).
							  		append(downloadFiles[j]).
							  		toString();						
					}
					else {
						dst = new StringBuffer(dst).
							  		append(temp).
							  		toString();
					}					
					try {
						logger.debug(
							new StringBuffer("copying ").
								append(src).
								append(" to ").
								append(dst).toString()
						);
						FileCopy.copy(src, dst);
					} catch (IOException e) {
						logger.error(e);
					}
				}
			} else {
				// Carga de seresp
				StringBuffer texto_seresp = new StringBuffer();
				
				// The fixed text is 35 chars, so with the 5 trailing blanks the string is never
				// under 40 and substring cannot fail; reply "7" gives 41 chars, cut to 40.
				String mensaje = new StringBuffer(
										  "ERROR EN LA COMUNICACION. REINTENTE ").
										  append(line.trim()).
										  append("     ").
										  toString();
				mensaje = mensaje.substring(0, 40);	
				
				// The record totals 350 chars: the 10-char header, the message twice, 40 then 17
				// blanks, "0100000000", and 193 blanks.
				texto_seresp.append("9200000001");
				texto_seresp.append(mensaje); // 40 caracteres			
				texto_seresp.append(mensaje); // 40 caracteres					 
				for (int i = 0; i < 40; i++)
					texto_seresp.append(' ');
				
				for (int i = 0; i < 11; i++)
					texto_seresp.append(' ');
				texto_seresp.append("     ");
				texto_seresp.append(' ');
				
				texto_seresp.append("0100000000");
				for (int i = 0; i < 193; i++)
					texto_seresp.append(' ');

				// Ahora se vemos si el seresp.slt va en mayuscula o en minuscula

				dst = 
					new StringBuffer(dstDir)
						.append(File.separator).toString();					
				
				String statusFile = 
					ActiviaMap.getInstance()
							  .getTx(dstDir)
							  .getFile(ActiviaPollManager.STATUS_SLT);
							  
				logger.debug(
					new StringBuffer("status file es ")
								.append(statusFile).
								toString()
					 );
								  
				// Upper case is chosen when the recorded status name is missing, blank or starts
				// with capital "S": "STATUS.SLT" yields "SERESP.SLT", while "status.slt" yields
				// "seresp.slt".
				boolean es_upper = (statusFile == null || 
									statusFile.trim().equalsIgnoreCase("") ||
									(statusFile.trim().startsWith("S")));
				
				String seresp = "seresp.slt";
				if (es_upper)
					seresp = seresp.toUpperCase();
				
				dst = new StringBuffer(dst).append(seresp).toString();											      
					
				logger.debug(
					new StringBuffer("agregar respuesta en seresp ")
										.append(seresp)
										.toString()
					 );
				
				try {
					BufferedWriter bw = 
						new BufferedWriter(new FileWriter(dst));
					bw.write(texto_seresp.toString());
					bw.close();
				} catch (IOException e) {
					logger.error(
							new StringBuffer("Error grabando seresp: ")
								.append(e.getMessage())
								.toString()
				
					);
				}
				
			}
			
			StringBuffer status = new StringBuffer(30);
			status.append(dstDir).append(File.separatorChar);

			String statusFile = 
				ActiviaMap.getInstance()
						  .getTx(dstDir)
						  .getFile(ActiviaPollManager.STATUS_SLT);
			// Sin nombre registrado (no hubo envio en esta ejecucion) se usa STATUS.SLT
			if (statusFile == null)
				statusFile = ActiviaPollManager.STATUS_SLT;
			status.append(statusFile);
			logger.debug(
				new StringBuffer("changing status to [S] in ").
					append(statusFile).toString()
			);

			try {
				
				// FileWriter truncates, leaving just 'S'; ActiviaPollManager only sends on 'C' or
				// 'c', so this write does not trigger another send.
				BufferedWriter bw = 
					new BufferedWriter(new FileWriter(status.toString()));
				bw.write('S');
				bw.close();
			} catch (IOException e) {
				logger.error(
						new StringBuffer("Error cambiando estado: ")
							.append(e.getMessage())
							.toString()
			
				);
			}
		}
	}
}
