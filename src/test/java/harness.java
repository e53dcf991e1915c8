/*
 * Runs a full client for tests. The constructor writes chatnet.conf and zone.dat, wires the parts
 * and shows the zone manager. connect selects the first zone, fills the name and auto fields and
 * clicks Connect, then accepts the client on a local socket whose streams become from and to.
 * expect and send are the server's two directions. type, key, shows and until act on and poll the
 * Swing windows, found by title and layout order, with component access run on the event thread.
 * close must follow each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: builds config, loggers, data, ui, core and zoneman as chatnet.main joins them, in
 * the tests' working folder (target/run), finds the parts of their windows, and plays the chat
 * server's side of one connection on 127.0.0.1.
 */
class harness {
	/**
	 * Sends the chat log to its own file, limits the console to errors, logs in as chatnet and
	 * turns ping off, so no UDP is sent at startup.
	 */
	static final String CONF = "[log_chat]\nLogFile=chat-test.log\n[log_console]\nall=E\n"
		+ "[ChatNet]\nName=chatnet\nPass=@chatnet\nAuto=\nArena=0\nPingOnLoad=0\n";

	loggers lm;
	core ml;

	ServerSocket server;
	BufferedReader from;
	PrintWriter to;

	harness(String conf, String zones) throws Exception {
		write("chatnet.conf", conf);
		write("zone.dat", zones);
		config cfg = new config();
		cfg.readConfig("chatnet.conf");
		lm = new loggers(cfg);
		data pd = new data();
		ui win = new ui(lm, pd);
		ml = new core(lm, cfg, win, pd);
		zoneman zm = new zoneman(lm, cfg, win, ml);
		ml.stage = ml.STAGE_PROFILE;
		// Showing on the event thread and waiting lets find see the zone manager as soon as the
		// constructor returns.
		edt(() -> zm.show());
	}

	/** Logs in as name through the Connect button and answers as the server, up to ?sheep. */
	static harness session(String name, String auto, String... players) throws Exception {
		harness h = connect(name, auto);
		// Each expect blocks for the next line, so this fixed order of login, GO:0 for Arena=0,
		// arena on freq 8025, players and the client's ?sheep must match the client.
		h.expect("LOGIN:1:" + name + ":@chatnet");
		h.send("LOGINOK:" + name);
		h.expect("GO:0");
		h.send("INARENA:0:8025");
		for (String p : players)
			h.send("PLAYER:" + p);
		h.expect("SEND:CMD:?sheep");
		h.send("MSG:ARENA:1 sheep here");
		// The sheep text follows the PLAYER lines, so once it shows the player list is complete.
		until("the sheep", () -> h.sheep().equals("1 sheep here"));
		return h;
	}

	static harness connect(String name, String auto) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Makes accept give up after 10 s, so a client that never connects fails the test instead
		// of hanging it.
		server.setSoTimeout(10000);
		harness h = new harness(CONF, "test,127.0.0.1," + server.getLocalPort() + "\n");
		h.server = server;
		// Text fields in layout order: index 0 takes the name, index 2 the auto commands.
		List<JTextField> fields = find("zone manager", JTextField.class);
		edt(() -> {
			h.serverList().setSelectedIndex(0);
			fields.get(0).setText(name);
			fields.get(2).setText(auto);
		});
		click("Connect");
		Socket peer = server.accept();
		// Makes readLine throw after 10 s when an expected line never comes.
		peer.setSoTimeout(10000);
		h.from = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		h.to = new PrintWriter(peer.getOutputStream(), true);
		return h;
	}

	void close() throws Exception {
		// Disconnects only a live connection, then waits up to 5 s for the core thread to end.
		if (ml.bConnected) ml.disconnect();
		ml.join(5000);
		lm.close();
		edt(() -> {
			for (Frame f : Frame.getFrames()) f.dispose();
		});
		if (server != null) server.close();
	}

	void expect(String line) throws Exception {
		assertEquals(line, from.readLine());
	}

	void send(String line) {
		to.println(line);
	}

	/** Types a line into the chat input and presses Enter. */
	void type(String line) throws Exception {
		key(line + "\n");
	}

	/** Types text into the chat input, and waits for the input's listener to handle it. */
	void key(String text) throws Exception {
		JTextArea in = input();
		edt(() -> in.append(text));
		// This empty task runs after the append and after any event work the append queued first.
		edt(() -> { });
	}

	void shows(String text) throws Exception {
		until("'" + text + "' in the chat", () -> chat().contains(text));
	}

	String chat() {
		return find("chatnet", JTextPane.class).get(0).getText();
	}

	String sheep() {
		return find("chatnet", JTextArea.class).get(0).getText();
	}

	JTextArea input() {
		// In layout order the first text area is the sheep display and the second the chat input.
		return find("chatnet", JTextArea.class).get(1);
	}

	String status() {
		List<JLabel> labels = find("chatnet", JLabel.class);
		// The status bar is taken to be the second-to-last label in layout order.
		return labels.get(labels.size() - 2).getText();
	}

	List<Object> players() {
		return items(find("chatnet", JList.class).get(0));
	}

	JList serverList() {
		return find("zone manager", JList.class).get(0);
	}

	static List<Object> items(JList list) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < list.getModel().getSize(); i++)
			out.add(list.getModel().getElementAt(i));
		return out;
	}

	static void click(String text) {
		for (JButton b : find("zone manager", JButton.class))
			if (b.getText().equals(text)) {
				// invokeLater lets a handler that opens a modal dialog run without blocking the
				// test thread; answer then finds the dialog.
				SwingUtilities.invokeLater(() -> b.doClick());
				return;
			}
		fail("no button " + text);
	}

	/** Answers the open input dialog with text, or presses Cancel for null; returns what it held. */
	static String answer(String text) throws Exception {
		JDialog[] open = new JDialog[1];
		// Polls because the click was only queued; the array carries the dialog out of the lambda.
		until("a dialog", () -> (open[0] = dialog()) != null);
		JTextField field = find(open[0], JTextField.class, new ArrayList<JTextField>()).get(0);
		String held = field.getText();
		edt(() -> {
			// For null the field is left as it was and Cancel is pressed instead of OK.
			if (text != null) field.setText(text);
			for (JButton b : find(open[0], JButton.class, new ArrayList<JButton>()))
				if (b.getText().equals(text == null ? "Cancel" : "OK")) b.doClick();
		});
		edt(() -> { });
		return held;
	}

	static JDialog dialog() {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
		return null;
	}

	static <T extends Component> List<T> find(String title, Class<T> type) {
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && f.getTitle().equals(title))
				return find(f, type, new ArrayList<T>());
		throw new AssertionError("no window " + title);
	}

	/** Components of this type, in layout order. */
	static <T extends Component> List<T> find(Container c, Class<T> type, List<T> out) {
		// Depth-first, so each component comes before the components inside it.
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) out.add(type.cast(k));
			if (k instanceof Container) find((Container) k, type, out);
		}
		return out;
	}

	static void until(String what, Callable<Boolean> done) throws Exception {
		// Calls done every 50 ms and fails once 10 s pass without a true result.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(50))
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void write(String file, String text) throws Exception {
		// getBytes and new String both use the platform charset, so write and read agree.
		Files.write(Paths.get(file), text.getBytes());
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}
}
