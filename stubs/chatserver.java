// Stand-in for the game's chat server, which can't be had here: a plain line server on 127.0.0.1
// that speaks what core.java sends and reads, so that Connect, chat and Ping can be used. It is
// not the real server. Start: java stubs/chatserver.java [port]   (default 5000; ping on port+1)
// Each line typed on standard input is sent as it is to every logged-in client.

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class chatserver extends Thread {

	static final List<chatserver> players = new ArrayList<chatserver>();

	Socket socket;
	PrintWriter send;
	String name = null;	// set once logged in
	String arena = null;	// set once in an arena
	String ship = "8";
	String freq = "8025";

	public chatserver(Socket s) {
		socket = s;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket server = new ServerSocket(port, 50, local);
		DatagramSocket pinger = new DatagramSocket(port + 1, local);
		System.out.println("chatserver stand-in on 127.0.0.1:" + port + ", ping on " + (port + 1));

		new Thread() {
			public void run() {
				pingLoop(pinger);
			}
		}.start();
		new Thread() {
			public void run() {
				stdinLoop();
			}
		}.start();

		while (true)
			new chatserver(server.accept()).start();
	}

	// To each 4-byte datagram: the logged-in count, little-endian, then the 4 bytes received.
	static void pingLoop(DatagramSocket pinger) {
		byte[] in = new byte[64];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(in, in.length);
				pinger.receive(p);
				if (p.getLength() != 4) continue;
				int n;
				synchronized (players) {
					n = players.size();
				}
				byte[] out = { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24),
					in[0], in[1], in[2], in[3] };
				pinger.send(new DatagramPacket(out, 8, p.getSocketAddress()));
			} catch (Exception e) {
				System.err.println("ping: " + e.getMessage());
			}
		}
	}

	// The end of standard input stops only this loop, not the server.
	static void stdinLoop() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null)
				sendTo(null, null, null, line);
		} catch (Exception e) {
			System.err.println("stdin: " + e.getMessage());
		}
	}

	// Sends line to every logged-in player but skip; only those in arena (if not null) and on
	// freq (if not null).
	static void sendTo(chatserver skip, String arena, String freq, String line) {
		synchronized (players) {
			for (chatserver p : players) {
				if (p == skip || (arena != null && !arena.equals(p.arena))
				|| (freq != null && !freq.equals(p.freq)))
					continue;
				p.send.println(line);
			}
		}
	}

	static chatserver find(String name) {
		for (chatserver p : players)
			if (p.name.equalsIgnoreCase(name)) return p;
		return null;
	}

	public void run() {
		try {
			send = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader recv = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String line;
			while ((line = recv.readLine()) != null) {
				synchronized (players) {
					handle(line);
				}
			}
		} catch (Exception e) {
			System.err.println("client: " + e.getMessage());
		}
		synchronized (players) {
			if (players.remove(this) && arena != null)
				sendTo(this, arena, null, "LEAVING:" + name);
		}
		try {
			socket.close();
		} catch (Exception e) { }
	}

	void handle(String line) {
		if (line.startsWith("LOGIN:")) {
			String[] a = line.split(":", 4);
			String n = a.length > 2 ? a[2] : "";
			if (name != null) send.println("LOGINBAD:already logged in");
			else if (n.length() == 0) send.println("LOGINBAD:empty name");
			else if (find(n) != null) send.println("LOGINBAD:name in use");
			else {
				name = n;
				players.add(this);
				send.println("LOGINOK:" + name);
			}
			return;
		}
		if (name == null) return;	// nothing else before login

		if (line.startsWith("GO:")) {
			if (arena != null) sendTo(this, arena, null, "LEAVING:" + name);
			arena = line.substring(3).length() > 0 ? line.substring(3) : "0";
			ship = "8";
			freq = "8025";
			send.println("INARENA:" + arena + ":8025");
			for (chatserver p : players)
				if (p != this && arena.equals(p.arena))
					send.println("PLAYER:" + p.name + ":" + p.ship + ":" + p.freq);
			sendTo(this, arena, null, "ENTERING:" + name + ":" + ship + ":" + freq);
		} else if (line.startsWith("CHANGEFREQ:") && arena != null) {
			freq = line.substring(11);
			sendTo(null, arena, null, "SHIPFREQCHANGE:" + name + ":" + ship + ":" + freq);
		} else if (line.startsWith("SEND:") && arena != null) {
			sendMsg(line.substring(5));
		}
		// NOOP and anything else is ignored
	}

	void sendMsg(String msg) {
		String[] a = msg.split(":", 3);
		String kind = a[0];
		if (kind.equals("PUB") && a.length > 1) {
			sendTo(this, arena, null, "MSG:PUB:" + name + ":" + msg.substring(4));
		} else if (kind.equals("PRIV") && a.length > 2) {
			chatserver to = find(a[1]);
			if (to != null) to.send.println("MSG:PRIV:" + name + ":" + a[2]);
		} else if (kind.equals("FREQ") && a.length > 2) {
			sendTo(this, arena, a[1], "MSG:FREQ:" + name + ":" + a[2]);
		} else if (kind.equals("CHAT") && a.length > 1) {
			String[] c = msg.substring(5).split(";", 2);
			if (c.length > 1) sendTo(this, null, null, "MSG:CHAT:" + c[0] + ":" + name + "> " + c[1]);
		} else if (kind.equals("MOD") && a.length > 1) {
			sendTo(this, null, null, "MSG:MOD:" + name + ":" + msg.substring(4));
		} else if (kind.equals("SQUAD") && a.length > 2) {
			sendTo(this, null, null, "MSG:SQUAD:" + a[1] + ":" + name + ":" + a[2]);
		} else if (kind.equals("CMD") && a.length > 1) {
			String cmd = msg.substring(4);
			if (cmd.equalsIgnoreCase("?sheep")) {
				int n = 0;
				for (chatserver p : players)
					if (p.arena != null && p.arena.equals(arena)) n++;
				send.println("MSG:ARENA:Arena " + arena + ": " + n + " player(s) here");
			} else
				send.println("MSG:ARENA:Unknown command: " + cmd);
		}
	}
}
