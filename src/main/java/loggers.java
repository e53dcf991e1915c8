/*
 * Writes two append-mode log files: a chat log of raw lines and an error log of lines tagged with
 * a level letter. Tagged lines are also echoed to stderr when their level appears in the console
 * setting. The constructor reads the settings, opens the files and starts this thread, which
 * flushes both writers every syncseconds seconds until close clears the running flag and
 * interrupts the sleep. All state is static, so every instance shares the same writers.
 */
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class loggers extends Thread {
	static final int version = 7;
	static PrintWriter chat;
	static PrintWriter err;
	static int syncseconds = 240;
	static String fileLevel, consoleLevel;
	static boolean bOpen = false;
	static boolean bKeepGoing = false;
	
	public loggers(config cm) {
		String logfile_chat = cm.GetStr("log_chat", "LogFile");
		String logfile_err = cm.GetStr("Log", "LogFile");
		syncseconds = cm.GetInt("Persist", "SyncSeconds", 300);
		fileLevel = cm.GetStr("log_file", "all");
		// Levels match by substring of this setting, so with "IE" level "E" is written and "D" is
		// not; a missing setting becomes "x".
		if (fileLevel == null) fileLevel = "x";
		consoleLevel = cm.GetStr("log_console", "all");
		if (consoleLevel == null) consoleLevel = "x";
			
		try {
			if (logfile_chat != null)
				chat = new PrintWriter(new FileOutputStream(logfile_chat, true));
				else chat = null;
			if (logfile_err != null)
				err = new PrintWriter(new FileOutputStream(logfile_err, true));
				else err = null;
			bOpen = true;
			bKeepGoing = true;
			this.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String date = new Date().toString();
		Log("I","<loggers> Log file open: " + date);
			Log("  Log file open: " + logfile_chat);
		return;
	}
	
	public void OpenChatLog(String logfile) {
		if (chat != null) {
			Log("E", "<loggers> Tried to open chat log when already open");
			chat.close();
		}
		try {
			chat = new PrintWriter(new FileOutputStream(logfile, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}
	
	public void CloseChatLog() {
		if (chat != null) chat.close();
		chat = null;
		return;
	}
	
	public void Log(String s) {
		if (!bOpen) return;
		if (chat == null) return;
		chat.println(s);
		return;
	}
	
	public void Log(String level, String s) {
		if (consoleLevel.indexOf(level) >= 0)
			System.err.println(level+" "+s);
		if (!bOpen) return;
		if (err == null) return;
		if (fileLevel.indexOf(level) >= 0)
			err.println(level+" "+s);
		return;
	}
	
	public void run() {   
		while (bKeepGoing) {
			try {
				// An interrupt from close ends the sleep early, so the loop rechecks its flags at
				// once instead of waiting out the interval.
				Thread.sleep(syncseconds*1000);
			} catch (InterruptedException e) {	
			} catch (Exception e) {
				e.printStackTrace();
			}
			// After close, bOpen is false, so closed writers are never flushed and the loop falls
			// through to the bKeepGoing test and exits.
			if (!bOpen) continue;
			
			Log("D", "<loggers> Syncing to disk");
			if (chat != null) chat.flush();
			if (err != null) err.flush();
		}
	}
	
	public void close() {
		if (!bOpen) return;
		CloseChatLog();
		if (err != null) err.close();
		bOpen = false;
		bKeepGoing = false;
		this.interrupt();
		return;
	}

	
}
