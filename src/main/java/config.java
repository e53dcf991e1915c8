/*
 * Loads an INI-style text file into a static table keyed "section:key" and answers lookups by
 * section and key. A line is a "[section]" header, a "key=value" pair under the latest header, or
 * a "section:key=value" pair naming its own section; a later entry replaces an earlier one.
 * Because the table is static, constructing a new instance empties the settings seen by every
 * instance.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class config {

	static final int version = 5;
	static Hashtable settings;

	public config() {
		settings = new Hashtable(2);
	}

	public void readConfig(String opt_fname) {
		FileReader fstream;
		BufferedReader in;
		String tmp, section, key, value, fullkey;

		section = null;
		fullkey = "";

		try {
			fstream = new FileReader(opt_fname);
		} catch (IOException e) {
			System.err.println("E <config> "+e.getMessage());
			return;
		}

		in = new BufferedReader(fstream);

		int iStart, iEquals, iEnd;
		while (true) {
			try {
				if (!in.ready()) break;
				tmp = in.readLine().trim();
			} catch (IOException e) {
				System.out.println(e.getMessage());
				break;
			}

			// "a=b" is the shortest line that gets past this check.
			if (tmp.length() < 3 || tmp.startsWith(";") || tmp.startsWith("#") || tmp.startsWith("//")) 
				continue;

			iEquals = tmp.indexOf("=");

			iStart = tmp.indexOf(":");
			// "section:key=value" lines do not change the current section
			if (iStart > 0 && iEquals > iStart +1) {
				String lineSection = tmp.substring(0,iStart).trim();
				key = tmp.substring(iStart+1,iEquals).trim();
				value = tmp.substring(iEquals+1, tmp.length()).trim();

				fullkey = lineSection + ":" + key;
				if (settings.get(fullkey) != null) settings.remove(fullkey);
				settings.put(fullkey, value);
				continue;
			}

			iStart = tmp.indexOf("[");
			iEnd = tmp.indexOf("]");
			// For "[x]", iStart is 0 and iEnd is 2; a line with no brackets gets -1 for both and
			// falls through.
			if (iEnd > iStart + 1) {
				section = tmp.substring(iStart+1, iEnd).trim();
				continue;
			}

			// Pairs before any header, or with nothing before '=', are dropped.
			if (!(section == null || section.length() < 1 || iEquals < 1)) {
				key = tmp.substring(0, iEquals).trim();
				value = tmp.substring(iEquals+1, tmp.length()).trim();

				fullkey = section + ":" + key;
				if (settings.get(fullkey) != null) settings.remove(fullkey);
				settings.put(fullkey, value);
			}
		}

		try {
			in.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Returns a string containing values of specified key in specified section.
	 */
	public String GetStr(String opt_section, String opt_key) {
		String fullkey = opt_section + ":" + opt_key;
		return (String)settings.get(fullkey);
	}

	public int GetInt(String opt_section, String opt_key, int opt_default) {
		String ret = GetStr(opt_section, opt_key);
		if (ret == null) return opt_default; 
		// A non-numeric value throws NumberFormatException instead of returning the default.
		return Integer.parseInt(ret);
	}
}
