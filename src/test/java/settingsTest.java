/*
 * Checks the two lower layers without a window: how config reads sections, Section:Key lines and
 * comments, and how loggers filter levels between a log file, the chat log and standard error.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class settingsTest {

	@Test
	public void readsSectionAndColonLines() throws Exception {
		config missing = new config();
		missing.readConfig("missing.conf");
		// A file that cannot be read leaves the config empty, so the given default comes back.
		assertEquals(7, missing.GetInt("Persist", "SyncSeconds", 7));

		// Name set before any section, "[]" keeping ChatNet in force for Pass, a one-line Persist:
		// prefix and a later ChatNet:Name overriding bob are each checked below.
		harness.write("test.conf", "Name=before any section\n"
			+ "[ChatNet]\n"
			+ "Name = bob\n"
			+ "# Arena=commented out\n"
			+ "Auto=?go 2:?away busy\n"
			+ "[]\n"
			+ "Persist:SyncSeconds=60\n"
			+ "Pass=still in ChatNet\n"
			+ "ChatNet:Name=alice\n");
		config c = new config();
		c.readConfig("test.conf");

		assertEquals("alice", c.GetStr("ChatNet", "Name"));
		assertEquals("?go 2:?away busy", c.GetStr("ChatNet", "Auto"));
		assertEquals("still in ChatNet", c.GetStr("ChatNet", "Pass"));
		assertEquals(60, c.GetInt("Persist", "SyncSeconds", 300));
		assertNull(c.GetStr("ChatNet", "Arena"));
		assertNull(c.GetStr(null, "Name"));
	}

	@Test
	public void loggersWriteTheAllowedLevels() throws Exception {
		new File("err-test.log").delete();
		new File("chat-test.log").delete();
		harness.write("test.conf", "[Log]\nLogFile=err-test.log\n[log_chat]\nLogFile=chat-test.log\n"
			+ "[log_file]\nall=IE\n[log_console]\nall=E\n");
		config c = new config();
		c.readConfig("test.conf");

		PrintStream stderr = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// Captures standard error as the console; finally restores it even if a logger call
		// throws.
		System.setErr(new PrintStream(console, true));
		try {
			loggers l = new loggers(c);
			l.Log("E", "an error");
			l.Log("D", "a debug line");
			l.Log("a chat line");
			l.close();
		} finally {
			System.setErr(stderr);
		}

		String err = harness.read("err-test.log");
		// The loggers' own open notice is level I, so it reaches the file but not the console.
		assertTrue(err.contains("I <loggers> Log file open"));
		assertTrue(err.contains("E an error"));
		assertFalse(err.contains("debug"));
		assertFalse(err.contains("chat line"));
		assertTrue(harness.read("chat-test.log").contains("a chat line"));
		assertTrue(console.toString().contains("E an error"));
		assertFalse(console.toString().contains("Log file open"));
	}
}
