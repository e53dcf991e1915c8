/*
 * Drives the whole chat client through harness: each test logs in over a local socket that the
 * harness answers as the server, then types into the chat input or sends server lines. It then
 * checks what the client writes back (expect), the chat text (shows), the player list, the status
 * bar or files. Each test keeps its one harness in h, and close tears it down after every test.
 * marks counts marker lines across route calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.swing.JList;

import org.junit.After;
import org.junit.Test;

public class coreTest {

	harness h;
	/**
	 * Grows across route calls, so each marker text is new and shows cannot match a marker left
	 * from an earlier event.
	 */
	int marks = 0;

	@After
	public void close() throws Exception {
		// Stops the connection and core thread and disposes the frames, so the next test's find
		// sees only its own windows.
		h.close();
	}

	/** A name as the chat shows it with the default name length of 10. */
	static String pad(String name) {
		// Right-aligns to ten characters, e.g. "bob" becomes seven spaces then "bob"; %10s leaves
		// a longer name whole.
		return String.format("%10s", name);
	}

	@Test
	public void connectLogsInAndFillsTheWindow() throws Exception {
		// Players are name:ship:freq; the session's INARENA puts us on freq 8025, which carol
		// shares.
		h = harness.session("alice", "", "bob:1:100", "carol:2:8025");
		assertEquals(Arrays.asList("alice", "bob", "carol"), h.players());
		// The name typed in the zone manager is expected to be saved to chatnet.conf as a colon
		// line after the harness config's last line.
		assertTrue(harness.read("chatnet.conf").endsWith("PingOnLoad=0\nChatNet:Name=alice\n"));
	}

	@Test
	public void loginBadWarnsAndDisconnects() throws Exception {
		h = harness.connect("alice", "");
		h.expect("LOGIN:1:alice:@chatnet");
		h.send("LOGINBAD:name in use");
		h.shows("WARNING: Login failed (name in use)");
		// readLine gives null once the client has closed its end of the socket.
		assertNull(h.from.readLine());
	}

	@Test
	public void autoCommandsRunAfterLogin() throws Exception {
		// Auto holds colon-separated commands run in order after the session's own GO:0 and
		// ?sheep: ?go becomes a GO line, other ? commands go out as SEND:CMD.
		h = harness.session("chatnet", "?go 2:?where");
		h.expect("GO:2");
		h.expect("SEND:CMD:?where");
		assertTrue(harness.read("chatnet.conf").endsWith("ChatNet:Auto=?go 2:?where\n"));
	}

	@Test
	public void eachPrefixSendsItsLineAndEcho() throws Exception {
		h = harness.session("chatnet", "", "bob:1:100");
		// bob becomes the selected player, the target of "/" lines; his freq 100 is what the
		// double-quote prefix sends to.
		harness.edt(() -> harness.find("chatnet", JList.class).get(0).setSelectedValue("bob", false));
		String me = pad("chatnet") + "> ";
		// Each row gives typed text, the line the server must read, and the chat echo. Unlisted
		// :zed: and #sq: echo raw, ; without a channel uses 1, and =5 echoes nothing, since every
		// chat contains "".
		String[][] cases = {
			{ "hello", "SEND:PUB:hello", "  " + me + "hello" },
			{ ":bob:hi", "SEND:PRIV:bob:hi", "P " + me + "hi" },
			{ ":zed:yo", "SEND:PRIV:zed:yo", "P :zed:yo" },
			{ ";2;chan", "SEND:CHAT:2;chan", "C 2:chatnet> chan" },
			{ ";plain", "SEND:CHAT:1;plain", "C 1:chatnet> plain" },
			{ "//team", "SEND:FREQ:8025:team", "T " + me + "team" },
			{ "'team2", "SEND:FREQ:8025:team2", "T " + me + "team2" },
			{ "\"enemy", "SEND:FREQ:100:enemy", "E " + me + "enemy" },
			{ "/psst", "SEND:PRIV:bob:psst", "P " + me + "psst" },
			{ "\\mods", "SEND:MOD:mods", "* " + me + "mods" },
			{ "#sq:hey", "SEND:SQUAD:sq:hey", "P :#sq:hey" },
			{ "=5", "CHANGEFREQ:5", "" },
		};
		for (String[] c : cases) {
			h.type(c[0]);
			h.expect(c[1]);
			h.shows(c[2]);
		}

		// "//" with no text and "#" with no colon must send nothing, or the next line read would
		// not be after's PUB.
		h.type("//");
		h.type("#nocolon");
		h.type("after");
		h.expect("SEND:PUB:after");
	}

	@Test
	public void eachMessageKindIsShownAndIgnoreHidesASender() throws Exception {
		h = harness.session("chatnet", "", "bob:1:100", "carol:1:8025");
		// Each row gives a server line and its chat text. FREQ shows T only from a sender on our
		// freq 8025 (carol), and E from anyone else, listed or not.
		String[][] cases = {
			{ "MSG:PUB:bob:hi all", "  " + pad("bob") + "> hi all" },
			{ "MSG:PRIV:bob:psst", "P " + pad("bob") + "> psst" },
			{ "MSG:PRIV:zed:yo", "P (zed)>yo" },
			{ "MSG:PRIV:zed> two fields", "P (zed)>two fields" },
			{ "MSG:FREQ:bob:other team", "E " + pad("bob") + "> other team" },
			{ "MSG:FREQ:carol:my team", "T " + pad("carol") + "> my team" },
			{ "MSG:FREQ:zed:not listed", "E " + pad("zed") + "> not listed" },
			{ "MSG:CHAT:2:bob> chan", "C 2:bob> chan" },
			{ "MSG:MOD:bob:watch", "* bob> watch" },
			{ "MSG:SYSOP:down soon", "? down soon" },
			{ "MSG:SQUAD:sq:bob:yo", "P (sq)(bob)>yo" },
			{ "MSG:ARENA:welcome", "  welcome" },
		};
		for (String[] c : cases) {
			h.send(c[0]);
			h.shows(c[1]);
		}

		// ?ignore fails for a name not in the list, matches a listed name case-insensitively and
		// reports its listed spelling, and a second ?ignore listens again.
		h.type("?ignore nobody");
		h.shows("Could not ?ignore 'nobody'.");
		h.type("?ignore BOB");
		h.shows("Ignoring: bob");
		h.send("MSG:PUB:bob:hidden");
		// carol's marker is sent after bob's line, so once it shows, bob's line has been handled
		// and its absence proves it was hidden.
		h.send("MSG:PUB:carol:marker");
		h.shows("carol> marker");
		assertFalse(h.chat().contains("hidden"));
		h.type("?ignore bob");
		h.shows("Listening: bob");
		h.send("MSG:PUB:bob:back");
		h.shows("bob> back");
	}

	/**
	 * Sends each event and a marker after it, and finds the event's text where the setting puts
	 * it (0 status bar, 1 chat, 2 nowhere); the command then moves the setting on.
	 */
	void route(String command, int setting, String... eventsAndTexts) throws Exception {
		for (int i = 0; i < eventsAndTexts.length; i += 2) {
			h.send(eventsAndTexts[i]);
			// Waiting for the marker makes sure the event before it has been handled before the
			// checks.
			h.send("MSG:SYSOP:mark " + ++marks);
			h.shows("? mark " + marks);
			// For setting 0 only the status bar holds the text, for 1 only the chat, for 2
			// neither.
			assertEquals(setting == 0, h.status().equals(eventsAndTexts[i + 1]));
			assertEquals(setting == 1, h.chat().contains("  " + eventsAndTexts[i + 1]));
			h.type(command);
			// Tracks the command's effect: route("?enter", 1, ...) checks chat, then nowhere, then
			// status bar, and three presses bring the setting back to 1.
			setting = (setting + 1) % 3;
		}
	}

	@Test
	public void arenaEventsGoWhereTheCommandsRouteThem() throws Exception {
		h = harness.session("chatnet", "", "bob:1:100");
		route("?enter", 1, "ENTERING:dave:2:8025", "dave entered arena",
			"ENTERING:erin:1:5", "erin entered arena", "ENTERING:fay:1:5", "fay entered arena");
		assertEquals(Arrays.asList("chatnet", "bob", "dave", "erin", "fay"), h.players());
		route("?leave", 1, "LEAVING:dave", "dave left arena",
			"LEAVING:erin", "erin left arena", "LEAVING:fay", "fay left arena");
		assertEquals(Arrays.asList("chatnet", "bob"), h.players());
		// ?kill starts on the status bar; a second number of 0 is left out, so 5:0 shows (5) but
		// 7:2 shows (7:2).
		route("?kill", 0, "KILL:bob:dave:5:0", "dave(5) killed by: bob",
			"KILL:bob:erin:7:2", "erin(7:2) killed by: bob", "KILL:bob:fay:1:0", "fay(1) killed by: bob");

		// Once both bob and chatnet are on freq 77, bob's freq line shows as team, and the list is
		// expected in the order bob, chatnet.
		h.send("SHIPFREQCHANGE:bob:3:77");
		h.send("SHIPFREQCHANGE:chatnet:1:77");
		h.send("MSG:FREQ:bob:same team");
		h.shows("T " + pad("bob") + "> same team");
		assertEquals(Arrays.asList("bob", "chatnet"), h.players());
	}

	@Test
	public void localCommands() throws Exception {
		// Removes a log from an earlier run, so the contains checks below see only this run.
		new File("other-test.log").delete();
		h = harness.session("chatnet", "", "bob:1:100", "carol:1:8025");

		// With a name length of 5, our name is cut to "chatn" in the echo; 10 is set back for the
		// later pad checks.
		h.type("?namelen 5");
		h.shows("Message Name Length: 5");
		h.type("short");
		h.expect("SEND:PUB:short");
		h.shows("  chatn> short");
		h.type("?namelen 10");
		h.shows("Message Name Length: 10");

		h.type("?away busy");
		h.shows("Away message turned ON");
		// While away, the first private from each sender gets the away text back; bob's second one
		// gets none, since the next line read must be carol's reply.
		h.send("MSG:PRIV:bob:there?");
		h.expect("SEND:PRIV:bob:busy");
		h.send("MSG:PRIV:bob:hello?");
		h.send("MSG:PRIV:carol:hey");
		h.expect("SEND:PRIV:carol:busy");
		h.type("?away");
		h.shows("Away message turned OFF");

		h.type("?go 3");
		h.expect("GO:3");
		// ?go alone sends GO: with an empty arena, and other ? commands go out as typed, case
		// kept, and are echoed.
		h.type("?go");
		h.expect("GO:");
		h.type("?Where");
		h.expect("SEND:CMD:?Where");
		h.shows(pad("chatnet") + "> ?Where");

		h.type("?log");
		h.shows("Log file closed");
		h.type("unlogged");
		h.expect("SEND:PUB:unlogged");
		h.type("?log other-test.log");
		h.type("logged");
		h.expect("SEND:PUB:logged");
		h.type("?log");
		// Polls for the line, because it is written to the file by the client rather than by this
		// test thread.
		harness.until("the second log", () -> harness.read("other-test.log").contains("> logged"));
		assertTrue(harness.read("other-test.log").contains("Log file open: other-test.log"));
		// The chat log was closed by the first ?log before "unlogged" was typed, so it must not
		// hold that line.
		assertFalse(harness.read("chat-test.log").contains("unlogged"));

		h.type("?clear");
		harness.until("the clear", () -> h.chat().equals("Chat buffer cleared"));
		h.type("?disconnect");
		// ?disconnect closes the socket, so the server side reads end of stream; the core is then
		// stopped, and ?exit moves it to quit.
		assertNull(h.from.readLine());
		h.shows("WARNING: Disconnected from server");
		assertEquals(h.ml.STAGE_STOPPED, h.ml.stage);
		h.type("?exit");
		assertEquals(h.ml.STAGE_QUIT, h.ml.stage);
	}

	@Test
	public void doubleColonRecallsPrivateNames() throws Exception {
		h = harness.session("chatnet", "", "bob:1:100");
		// Two colons recall the latest private sender, bob, and each further colon steps back to
		// an older one, carol.
		h.send("MSG:PRIV:carol:one");
		h.send("MSG:PRIV:bob:two");
		h.shows("P " + pad("bob") + "> two");
		h.key(":");
		h.key(":");
		assertEquals(":bob:", h.input().getText());
		h.key(":");
		assertEquals(":carol:", h.input().getText());
	}
}
