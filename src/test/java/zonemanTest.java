/*
 * Checks the zone manager window against zone.dat. Only name,host,port lines become list rows, and
 * the file is rewritten on each change. Delete, New Server and Edit act on the selected row and
 * the file. Ping fills a second list with each zone's population or [DOWN] from a UDP reply.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import javax.swing.JList;

import org.junit.After;
import org.junit.Test;

public class zonemanTest {

	/**
	 * After a change the file is expected to keep only listed zones, each with the # line right
	 * after it; the header, "no port" and the # after it are dropped.
	 */
	static final String ZONES = "# zones\none,127.0.0.1,5000\n#first\nno port\n#stray\n"
		+ "two,127.0.0.1,5002\n#second\nthree,127.0.0.1,5004\n";

	harness h;

	@After
	public void close() throws Exception {
		h.close();
	}

	void select(int row) throws Exception {
		harness.edt(() -> h.serverList().setSelectedIndex(row));
	}

	List<Object> pop() {
		// The second list holds one population entry per zone row.
		return harness.items(harness.find("zone manager", JList.class).get(1));
	}

	@Test
	public void listsZonesAndDeletes() throws Exception {
		h = new harness(harness.CONF, ZONES);
		assertEquals(Arrays.asList("one", "two", "three"), harness.items(h.serverList()));

		select(1);
		harness.click("Delete");
		harness.until("the delete", () -> harness.items(h.serverList()).size() == 2);
		assertEquals(Arrays.asList("one", "three"), harness.items(h.serverList()));
		assertEquals("one,127.0.0.1,5000\n#first\nthree,127.0.0.1,5004\n", harness.read("zone.dat"));
	}

	@Test
	public void pingShowsPopulationOrDown() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		DatagramSocket up = new DatagramSocket(0, local);
		DatagramSocket gone = new DatagramSocket(0, local);
		// Binding and then closing gives a port where nothing answers.
		int down = gone.getLocalPort();
		gone.close();
		// the server's side: population 258, then one more for each ping
		new Thread(() -> {
			byte[] in = new byte[4];
			try {
				// 258 needs both low bytes, so "258" shows the client reads more than one; each
				// reply echoes the 4 bytes received.
				for (int n = 258; ; n++) {
					DatagramPacket p = new DatagramPacket(in, 4);
					up.receive(p);
					byte[] out = { (byte) n, (byte) (n >> 8), 0, 0, in[0], in[1], in[2], in[3] };
					up.send(new DatagramPacket(out, 8, p.getSocketAddress()));
				}
			} catch (IOException e) { }
		}).start();

		// Each zone lists a port one below its UDP socket, since the pings are expected at the
		// zone port plus one.
		h = new harness(harness.CONF.replace("PingOnLoad=0", "PingOnLoad=1"),
			"up,127.0.0.1," + (up.getLocalPort() - 1) + "\ndown,127.0.0.1," + (down - 1) + "\n");
		harness.until("the pings on load", () -> pop().equals(Arrays.asList("258", "[DOWN]")));

		select(0);
		harness.click("Ping");
		// Each ping adds one, so a fresh Ping on row 0 shows 259, and after the socket closes the
		// same row shows [DOWN].
		harness.until("the Ping button", () -> pop().get(0).equals("259"));
		up.close();
		harness.click("Ping");
		harness.until("the Ping button", () -> pop().get(0).equals("[DOWN]"));
	}

	@Test
	public void newServerAndEditAskForTheLine() throws Exception {
		h = new harness(harness.CONF, "one,127.0.0.1,5000\n#first\n");

		harness.click("New Server");
		// New Server starts empty and appends the answer; Edit starts with the selected line and
		// replaces only that line, keeping its # line.
		assertEquals("", harness.answer("two,127.0.0.1,5002"));
		assertEquals("one,127.0.0.1,5000\n#first\ntwo,127.0.0.1,5002\n", harness.read("zone.dat"));
		assertEquals(Arrays.asList("one", "two"), harness.items(h.serverList()));

		select(0);
		harness.click("Edit");
		assertEquals("one,127.0.0.1,5000", harness.answer("uno,127.0.0.1,5010"));
		String edited = "uno,127.0.0.1,5010\n#first\ntwo,127.0.0.1,5002\n";
		assertEquals(edited, harness.read("zone.dat"));

		harness.click("New Server");
		// A cancelled New Server and an edit without a port must both leave the file unchanged.
		harness.answer(null);
		select(1);
		harness.click("Edit");
		harness.answer("two,127.0.0.1");
		assertEquals(edited, harness.read("zone.dat"));

		// With no row selected, Edit opens no dialog; the empty task waits for the queued click
		// first.
		harness.edt(() -> h.serverList().clearSelection());
		harness.click("Edit");
		harness.edt(() -> { });
		assertNull(harness.dialog());
	}
}
