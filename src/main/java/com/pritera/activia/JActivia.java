/*
 * Starts the bridge from the command line: main parses options, configures log4j, then lists the
 * entries of the activia directory whose names begin with "Ter" or "ter" and starts two pollers
 * sharing one interval. The activia poller watches each terminal for STATUS.SLT and registers its
 * ActiviaTx in ActiviaMap; the sitel poller watches the matching sitel terminal for estado.rsp.
 * Both derive that sitel path through createSitelTerm. The activia poller is set up first, so the
 * map entries that SitelPollManager looks up exist before sitel events can arrive.
 */
package com.pritera.activia;

import com.pritera.activia.util.FilenameFilterTx;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.sadun.util.polling.DirectoryPoller;

public class JActivia {

	private static final String RELEASE_VERSION = "v1.0.1";
	
	private static Logger logger = 
		Logger.getLogger(JActivia.class);
	/**
	 * Absolute paths set by parse; main starts nothing while either is null or empty.
	 */
	private static String directorioActivia;
	private static String directorioSitel;
	private static String log4jConfigFile = "log4jconfig.xml";
	/**
	 * Milliseconds between polls for both pollers; -t overrides this default.
	 */
	private static long pollInterval  = 1000;
	private static DirectoryPoller activiaPoller;
	private static DirectoryPoller sitelPoller;
	public static final String SITEL_TERM_PREFIX = "term";
	
	/**
	 * Each option is its letter followed directly by a value of at least 2 chars, so "-t50" sets
	 * 50 ms and "-t5" is ignored. A later repeat overrides an earlier one, and a non-numeric -t
	 * throws NumberFormatException. -a and -s are kept as absolute paths, the form the poll managers
	 * look terminals up by. Prints usage and returns false when -a or -s is missing.
	 */
	private static boolean parse(String[] args) {
		
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-a") && args[i].length() > 3) 
				directorioActivia = new File(args[i].substring(2)).getAbsolutePath();
			if (args[i].startsWith("-s") && args[i].length() > 3) 
				directorioSitel = new File(args[i].substring(2)).getAbsolutePath();
			if (args[i].startsWith("-l") && args[i].length() > 3) 
				log4jConfigFile = args[i].substring(2);
			if (args[i].startsWith("-t") && args[i].length() > 3) 
				pollInterval = Integer.parseInt(args[i].substring(2));
		}
		
		if (directorioActivia == null || 
			directorioActivia.length() == 0 ||
			directorioSitel == null || 
			directorioSitel.length() == 0) {
			use();
			return false;
		}
		return true;
	}
	
	private static void startActiviaPoller(String[] activiaTerms) {
		activiaPoller = new DirectoryPoller();
		activiaPoller.setFilter(
			new FilenameFilterTx(ActiviaPollManager.STATUS_SLT));
		activiaPoller.setSendSingleFileEvent(true);
		activiaPoller.setPollInterval(pollInterval);
		logger.info(
			new StringBuffer("activia poll interval: ").
				append(pollInterval).
				append(" milisegundos").
				toString()
		);
		activiaPoller.addPollManager(new ActiviaPollManager());

		// Inicializo los condensadores (terminales y paths)
		String term;
		ActiviaTx activiaTx;
		for (int i = 0; i < activiaTerms.length; i++) {
			// This string is both the polled directory and the ActiviaMap key, so the two stay
			// identical; ActiviaPollManager finds the record by the directory the event reports.
			term = new StringBuffer(directorioActivia).
				   append(File.separator).
			       append(activiaTerms[i]).toString();
			activiaPoller.addDirectory(new File(term));
			logger.debug(
				new StringBuffer("activia polling on ").append(term).toString()
			);
			// condensed activia info
			activiaTx = new ActiviaTx(term, 
									  createSitelTerm(term), 
									  directorioSitel);
			ActiviaMap.getInstance().putTx(term,activiaTx);
		}
		activiaPoller.start();
		logger.info("activia poller started");
	}

	private static void startSitelPoller(String[] activiaTerms) {

		// Inicializo los path's de sitel
		sitelPoller = new DirectoryPoller();
		new DirectoryPoller.NullFilenameFilter();
		// Accepts estado.rsp in any letter case; the manager repeats the same check.
		FilenameFilter fileFilter = 
			new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.equalsIgnoreCase(SitelPollManager.ESTADO_RSP);
				}
			};

		sitelPoller.setFilter(fileFilter);
		sitelPoller.setTimeBased(true);
		sitelPoller.setPollingTimeBased(false);
		sitelPoller.setSendSingleFileEvent(true);
		sitelPoller.setPollInterval(pollInterval);
		logger.info(
			new StringBuffer("sitel poll interval: ").
				append(pollInterval).
				append(" milisegundos").
				toString()
		);
		sitelPoller.addPollManager(new SitelPollManager());
		String term;
		// createSitelTerm runs a second time here for each terminal; the folders already exist, so
		// mkdirs returns false and "sitel terminal created" is not logged again.
		for (int i = 0; i < activiaTerms.length; i++) {
			term = 
				createSitelTerm(new StringBuffer(directorioActivia).
									append(File.separator).
									append(activiaTerms[i]).toString());
			sitelPoller.addDirectory(new File(term));
			logger.debug(
				new StringBuffer("sitel polling on ").append(term).toString()
			);
		}
		sitelPoller.start();
		logger.info("sitel poller started");
	}
	
	/**
	 * Maps an activia terminal path to its sitel one by dropping the separator and three letters
	 * of the last segment, always using the lower-case prefix: with sitel dir /s, "/a/Ter01" gives
	 * "/s/term01" and "/a/ter7" gives "/s/term7".
	 */
	private static String createSitelTerm(String dir) {
		StringBuffer term = new StringBuffer(50);
		term.append(directorioSitel);
		term.append(File.separatorChar);
		term.append(SITEL_TERM_PREFIX);
		term.append(dir.substring(dir.lastIndexOf(File.separatorChar) + 4));
		
		String termDir = term.toString();

		// crea los directorios upload y download de la terminal sitel
		term.append(File.separatorChar);
		term.append("upload");
		File sitelTerm = new File(term.toString());
		boolean mkdir = sitelTerm.mkdirs();
		// Swaps the last segment "upload" for "download", so both folders sit under termDir.
		term.replace(term.toString().lastIndexOf(File.separatorChar) + 1, 
						 term.length(), 
						 "download");
		sitelTerm = new File(term.toString());
		// True only when both folders were newly made in this call.
		mkdir = sitelTerm.mkdirs() && mkdir;
		if (mkdir) logger.info("sitel terminal created");
		
		// si existe estado.rsp lo elimina
		String name = 
			new StringBuffer(termDir).
					append(File.separator).
					append(SitelPollManager.ESTADO_RSP).
					toString();
		File file = new File(name);
		// Removing a leftover estado.rsp keeps the sitel poller from reacting to a reply older
		// than this run.
		if (file.exists() && !file.delete()) {
			logger.warn(
				new StringBuffer("Error deleting file ").append(name).toString()
			);
		}
		
		return termDir;
	}
	
	private static void use() {
		System.out.print("JActivia - Plugin para disparar transacciones ");
		System.out.print("de sitel con archivos en el formato de Activia ");
		System.out.println(RELEASE_VERSION);
		System.out.println("\t-a[Directorio activia]");
		System.out.println("\t-s[Directorio sitel]");
		System.out.println("\t-l[log4j config file]");
		System.out.println("\t-t[intervalo de poll en ms]: 1000");
	}
	
	public static void main(String[] args) {

		
		// si los argumentos son validos se inicializan los pollers
		if (parse(args)) {
			// Logging is configured only after parse succeeds; usage goes to standard output.
			DOMConfigurator.configure(log4jConfigFile);
			logger.info("Initializing jactivia " + RELEASE_VERSION);
			FilenameFilter activiaTermsFilter = 
				new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// Entries are chosen by name prefix alone; isDirectory here tests dir, the
						// activia directory being listed.
						if (dir.isDirectory() && 
							(name.startsWith("Ter") || 
								 name.startsWith("ter")))
							return true;
						return false;
					} // accept
				}; // FilenameFilter() 
			File activiaDir = new File(directorioActivia);
			String[] activiaTerms = activiaDir.list(activiaTermsFilter);
			// File.list gives null when the activia path is not a directory or cannot be read.
			if (activiaTerms == null || activiaTerms.length == 0) {
				logger.fatal(
					new StringBuffer("No existen terminales en: ").
						append(activiaDir.getAbsolutePath()).toString()
				);
				return;
			}
			startActiviaPoller(activiaTerms);
			startSitelPoller(activiaTerms);
			logger.info("jactivia running ...");
		}
	} // main()
	
}
