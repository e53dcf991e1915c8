/*
 * Sends a small UDP datagram to a server and waits up to 1.5 seconds on one shared socket for a
 * reply of up to eight bytes. The int form builds a four-byte little-endian payload from the clock
 * and decodes the first four reply bytes the same way. Every failure is logged and turned into
 * null, or -1 from the int form. finish closes the shared socket.
 */
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ping {
	static final int version = 4;
	static loggers lm;
	private static DatagramSocket socket;
	
	public ping(loggers l) {
			lm = l;

		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(1500);
		} catch (SocketException e) {
			lm.Log("E","<ping> "+e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			lm.Log("E","<ping> "+e.getMessage());
			e.printStackTrace();
		} 
		return;
	}
	
	public int pingServer(String ip, int port) {
		byte[] data = new byte[4];
		// The clock in units of four milliseconds, masked to 24 bits, so the top payload byte is
		// always zero and the value wraps about every 18.6 hours (2^24 × 4 ms).
		int ts = (int)((System.currentTimeMillis() >> 2) & 0xffffffL);
		data[3] = (byte)(ts >> 24);
		data[2] = (byte)(ts >> 16);
		data[1] = (byte)(ts >> 8);
		data[0] = (byte)(ts);
		
		byte[] response = pingServer(ip, port, data);
		if (response == null) return -1;
		
		int out;
		out = ((response[3] & 0xff) << 24)	+ ((response[2] & 0xff) << 16) +
			((response[1] & 0xff) << 8) + (response[0] & 0xff);

		return out;
	}	
		
	public byte[] pingServer(String ip, int port, byte[] data) {
		DatagramPacket packet = null;
		byte[] receiveData = null;
		DatagramPacket receivePacket = null;

		lm.Log("D", "<ping> Pinging: "+ip+":"+port);
		
		InetAddress address;
		try {
			address = InetAddress.getByName(ip);
		} catch (UnknownHostException e) {
			lm.Log("E", "<ping> Unknown host");
			return null;
		}	

		try {
			packet = new DatagramPacket(data,
				data.length,
				address,
				port);
		} catch (Exception e) {
			lm.Log("E","<ping> "+e.getMessage());
			e.printStackTrace();
			return null;
		}

		try {
			socket.send(packet);
		} catch (Exception e) {
			lm.Log("E","<ping> "+e.getMessage());
			e.printStackTrace();
			return null;
		}
				
		try {
			receiveData = new byte[8];
			receivePacket = new DatagramPacket(receiveData, receiveData.length);
			// Blocks until a reply arrives or the 1500 ms timeout set in the constructor throws,
			// which lands in the InterruptedIOException branch as a timeout.
			socket.receive(receivePacket);
		} catch (InterruptedIOException iioe) {
			lm.Log("D", "<ping> Connection timed out");
			return null;
		} catch (Exception e) {
			lm.Log("E","<ping> "+e.getMessage());
			e.printStackTrace();
			return null;
		}
		
		return receiveData;
	}

	public void finish() {
		socket.close();
		return;
	}
	
}
