package com.pritera.activia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job runs through JActivia.main on its own temporary activia and sitel dirs, with a 50 ms
 * poll. The pollers of earlier tests keep polling their own dirs, which no other test uses.
 */
public class JActiviaTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File activia;
	private File sitel;

	@Before
	public void setUp() throws Exception {
		// JActivia guarda los argumentos en campos estaticos
		for (String name : new String[] {"directorioActivia", "directorioSitel"}) {
			Field field = JActivia.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		activia = tmp.newFolder("activia");
		sitel = tmp.newFolder("sitel");
		new File(sitel, "tx").mkdir();
	}

	private void start() {
		start("");
	}

	/** Starts with the given ending on both dirs, such as a trailing separator. */
	private void start(String end) {
		JActivia.main(new String[] {"-a" + activia + end, "-s" + sitel + end, "-t50"});
	}

	/** Creates Ter<nn> holding a CLICAB.SLT of the given length and a status file holding C. */
	private File terminal(String name, String status, String clicab) throws Exception {
		File term = new File(activia, name);
		term.mkdir();
		write(new File(term, "CLICAB.SLT"), clicab);
		write(new File(term, status), "C");
		return term;
	}

	private static void write(File file, String text) throws Exception {
		Files.writeString(file.toPath(), text);
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	/** Writes estado.rsp whole, by renaming, so the sitel poller never reads it half written. */
	private void reply(String term, String line) throws Exception {
		File temp = new File(sitel, "rsp.tmp");
		write(temp, line + "\n");
		assertTrue(temp.renameTo(new File(new File(sitel, term), SitelPollManager.ESTADO_RSP)));
	}

	private static void waitFor(File file, String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (file.exists() && (text == null || text.equals(read(file))))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + file + " " + text);
	}

	private static String blanks(int n) {
		return " ".repeat(n);
	}

	@Test
	public void startCreatesSitelTerminals() throws Exception {
		new File(activia, "Ter01").mkdir();
		new File(activia, "otro").mkdir();
		File leftover = new File(sitel, "term01/" + SitelPollManager.ESTADO_RSP);
		leftover.getParentFile().mkdirs();
		write(leftover, "0");
		// Ter02 quedo a medias: upload sin download
		new File(activia, "Ter02").mkdir();
		new File(sitel, "term02/upload").mkdirs();

		start();

		assertTrue(new File(sitel, "term01/upload").isDirectory());
		assertTrue(new File(sitel, "term01/download").isDirectory());
		assertTrue(new File(sitel, "term02/download").isDirectory());
		assertFalse(leftover.exists());
		assertFalse(new File(sitel, "term/upload").exists());
	}

	@Test
	public void startNeedsBothDirsAndSomeTerminal() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			JActivia.main(new String[] {"-a" + activia});
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("-s[Directorio sitel]"));

		StringWriter log = new StringWriter();
		Logger logger = Logger.getLogger(JActivia.class);
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		logger.addAppender(appender);
		try {
			start();
		} finally {
			logger.removeAppender(appender);
		}
		assertTrue(log.toString().contains("No existen terminales en: " + activia));
		assertFalse(log.toString().contains("jactivia running"));
	}

	@Test
	public void sendCopiesFilesAndWritesSvl0() throws Exception {
		// codigo de empresa en la posicion 182 (CLICAB de 227 a 336) que esta en _sitel.emp
		File ter01 = terminal("Ter01", "STATUS.SLT", blanks(182) + "EMP001" + blanks(50));
		write(new File(ter01, "datos.txt"), "datos");
		write(new File(sitel, "_sitel.emp"),
			"xxxxxxxx56EMP002" + blanks(24) + "78\n" + "xxxxxxxx12EMP001" + blanks(24) + "34\n");
		// codigo en la posicion 192 (CLICAB de 337 o mas) que no esta en _sitel.emp
		terminal("Ter02", "STATUS.SLT", blanks(192) + "EMP999" + blanks(150));
		// CLICAB corto: sin codigo
		terminal("Ter03", "STATUS.SLT", "corto");

		start();

		waitFor(new File(sitel, "tx/term01"), "");
		File upload = new File(sitel, "term01/upload");
		assertEquals("P", read(new File(ter01, "STATUS.SLT")));
		assertEquals("datos", read(new File(upload, "datos.txt")));
		assertEquals("P", read(new File(upload, "STATUS.SLT")));
		assertTrue(new File(upload, "CLICAB.SLT").exists());
		assertEquals(1, ter01.list().length);
		assertEquals("V9011234\n", read(new File(upload, "_svl.0")));

		waitFor(new File(sitel, "tx/term02"), "");
		assertEquals("V9011101\n", read(new File(sitel, "term02/upload/_svl.0")));
		waitFor(new File(sitel, "tx/term03"), "");
		assertEquals("V9011101", read(new File(sitel, "term03/upload/_svl.0")));

		// _sitel.emp queda cerrado tras cada envio
		File[] open = new File("/proc/self/fd").listFiles();
		for (int i = 0; open != null && i < open.length; i++)
			assertFalse(open[i].getCanonicalPath().endsWith("_sitel.emp"));
	}

	@Test
	public void acceptedReplyBringsBackSltAndPrnFiles() throws Exception {
		File ter01 = new File(activia, "Ter01");
		ter01.mkdir();
		write(new File(ter01, "Clicab.slt"), "corto");
		write(new File(ter01, "STATUS.SLT"), "C");
		// Ter02 quedo pendiente de otra ejecucion y su download fue borrado
		File ter02 = new File(activia, "Ter02");
		ter02.mkdir();
		write(new File(ter02, "STATUS.SLT"), "P");
		start(File.separator);
		waitFor(new File(sitel, "tx/term01"), "");
		assertTrue(new File(sitel, "term02/download").delete());
		reply("term02", "0");
		waitFor(new File(ter02, "STATUS.SLT"), "S");
		assertFalse(new File(ter02, "null").exists());

		File download = new File(sitel, "term01/download");
		write(new File(download, "CLICAB.SLT"), "respuesta");
		write(new File(download, "recibo.prn"), "recibo");
		write(new File(download, "otro.txt"), "otro");
		reply("term01", "0 ok");

		waitFor(new File(ter01, "STATUS.SLT"), "S");
		assertEquals("respuesta", read(new File(ter01, "Clicab.slt")));
		assertFalse(new File(ter01, "CLICAB.SLT").exists());
		assertEquals("recibo", read(new File(ter01, "recibo.prn")));
		assertFalse(new File(ter01, "otro.txt").exists());

		// the reply is taken once: a second send stays pending, and overwrites upload
		File marker = new File(sitel, "tx/term01");
		assertTrue(marker.delete());
		write(new File(ter01, "STATUS.SLT"), "C");
		waitFor(marker, "");
		Thread.sleep(300);
		assertEquals("P", read(new File(ter01, "STATUS.SLT")));
		assertEquals("respuesta", read(new File(sitel, "term01/upload/Clicab.slt")));
	}

	@Test
	public void rejectedReplyWritesSeresp() throws Exception {
		File ter01 = terminal("Ter01", "STATUS.SLT", "corto");
		File ter02 = terminal("Ter02", "status.slt", "corto");
		start();
		waitFor(new File(sitel, "tx/term01"), "");
		waitFor(new File(sitel, "tx/term02"), "");

		reply("term01", " 123456 sin linea ");
		reply("term02", "9");

		waitFor(new File(ter01, "STATUS.SLT"), "S");
		String mensaje = "ERROR EN LA COMUNICACION. REINTENTE 1234";
		assertEquals("9200000001" + mensaje + mensaje + blanks(57) + "0100000000" + blanks(193),
			read(new File(ter01, "SERESP.SLT")));

		waitFor(new File(ter02, "status.slt"), "S");
		assertTrue(new File(ter02, "seresp.slt").exists());
		assertFalse(new File(ter02, "SERESP.SLT").exists());
	}

}
