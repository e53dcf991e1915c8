/*
 * Boots the program from chatnet.conf, sharing one loggers, config, ui, data and core among the
 * components and zone manager, then polls core's stage once a second until it reaches STAGE_QUIT
 * before disconnecting, closing the log and exiting.
 */
import java.io.IOException;

public class chatnet {

	static final int major = 0, minor = 3, stage = 9;

	public static void main(String[] args) throws IOException {
		System.out.println("I <chatnet> Loading v"+major+"."+minor+"."+stage);

		config lconfig = new config();

		lconfig.readConfig("chatnet.conf");
		loggers lloggers = new loggers(lconfig);
		data ldata = new data();

		ui lui  			= new ui(lloggers, ldata);
		core lcore		= new core(lloggers, lconfig, lui, ldata);
		zoneman lzoneman	= new zoneman(lloggers, lconfig, lui, lcore);

		// 0 = startup stage
		lcore.stage = lcore.STAGE_PROFILE;
		lzoneman.show();

		// wait until the core reaches the shutdown stage (3)
		while (lcore.stage != lcore.STAGE_QUIT) {
			try {
				Thread.sleep(1000); 
			} catch(InterruptedException e) {
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if (lcore.bConnected) lcore.disconnect();

		lloggers.Log("I", "Closing log file...");
		lloggers.close();

		// Ends the JVM even if other threads are still running.
		System.exit(0);
	}
}
