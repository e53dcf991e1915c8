/*
 * Keeps per-player ship and frequency strings in two tables keyed by the exact name, plus a flags
 * table that reset leaves alone. The three tables are static, so every instance shares them, and
 * constructing a new instance empties all three.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class data {
	static final int version = 4;
	static Hashtable pShip, pFreq, pData;
	
	public data() {
		pShip = new Hashtable(2);
		pFreq = new Hashtable(2);
		pData = new Hashtable();
	}

	public void reset() {
		pShip = new Hashtable(2);
		pFreq = new Hashtable(2);
	}
	
	public void insPlayer(String name, String ship, String freq) {
		pShip.put(name, ship);
		pFreq.put(name, freq);
		return;
	}
	
	public void rmPlayer(String name) {
		pShip.remove(name);
		pFreq.remove(name);
		return;
	}
	
	public String[] lsPlayer() {
		// Sizing from pShip works because insPlayer, rmPlayer and reset always change both tables
		// together.
		String[] out = new String[pShip.size()];
		Enumeration e = pShip.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			out[i] = (String) e.nextElement();
			i++;
		}
		return out;
	}

	public boolean existPlayer(String name) {
		// Unlike getShip and getFreq, this match ignores case, so "Bob" is found after "bob" was
		// inserted.
		name = name.toLowerCase();
		String key;
		Enumeration e = pShip.keys();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			if (key.toLowerCase().equals(name)) return true;
		}
		return false;
	}

	public String getShip(String name) {
		return (String) pShip.get(name);
	}

	public String getFreq(String name) {
		return (String) pFreq.get(name);
	}
	
	public void setFlags(String player, String flags) {
		pData.remove(player);
		pData.put(player, flags);
		return;
	}
	
	public String getFlags(String player) {
		return (String) pData.get(player);
	}
}
