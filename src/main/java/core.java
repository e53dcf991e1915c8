/*
 * Runs a client connection for a line-based chat protocol over TCP, with fields separated by
 * colons. connect opens the socket and starts this thread. run sends the login line, then loops:
 * it sleeps 350 ms, reads one line through receive, and passes it to mainHandler, which hands MSG
 * lines on to msgHandler. Typed input enters through chatHandler, which routes by leading
 * character, and through cmdHandler, which either runs a ? command locally or forwards it to the
 * server. Settings, display modes and the ui, data and logger collaborators live in static fields.
 * The handlers, the thread and the one-shot timer tasks all read and write those fields.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends Thread so that start() in connect runs run() on its own thread. The timer tasks call
 * cmdHandler and sendCmd from Timer threads.
 */
public class core extends Thread {

   final static int    version  = 25;
   /**
    * Sent as the second field of the LOGIN line.
    */
   final static int    protocol = 1;

   /**
    * Static, so each new core constructed overwrites these collaborators for all code that reads
    * them.
    */
   static loggers lm;
   static config  cfg;
   static ui      win;
   static data    pd;

   Socket socket;

   /**
    * Created with autoflush in connect, so each println in sendRaw goes out at once.
    */
   PrintWriter    send;
   BufferedReader recv;

   /**
    * The code here only writes stage: STAGE_STOPPED after a disconnect, and STAGE_QUIT on ?exit.
    */
   public int    stage;
   final int STAGE_PROFILE = 0;
   final int STAGE_RUNNING = 1;
   final int STAGE_STOPPED = 2;
   final int STAGE_QUIT    = 3;

   /**
    * bKeepGoing keeps run looping; connect sets it and disconnect clears it. bGotSheep is cleared
    * by sheeptimer, so the next ARENA: line is treated as the sheep reply.
    */
   static boolean bKeepGoing   = false;
   protected boolean bConnected = false;	// While true the run loop keeps receiving & pinging
   static boolean bGotSheep    = true;
   static boolean bLogFileOpen = true;

   // Settings

   protected String name = "*Unknown*";
   /**
    * connect overwrites pass, arena and auto. An INARENA line updates arena. auto holds
    * colon-separated commands that autotimer runs after login.
    */
   static        String pass = "cane";
   static        String arena = "0";
   static        String auto = null;
   /**
    * Our own frequency. INARENA sets it, and so does SHIPFREQCHANGE when the change is ours. FREQ
    * messages are compared against it.
    */
   protected String freq = "8025";

   /**
    * Width used by StrPad. ?namelen keeps it within 2..24.
    */
   static int     namelen = 10;
   /**
    * The display mode values are 0 = status bar, 1 = chat, 2 = off. Each ?enter, ?leave or ?kill
    * moves 0→1→2→0, so from the default 1 the order is off, then status bar, then chat.
    */
   static          int     showEnterMsg = 1;
   static          int     showLeaveMsg = 1;
   static          int     showKillMsg  = 0;
   /**
    * An empty awayMsg means auto-reply is off. lastAwayName records the last sender who got the
    * reply.
    */
   static       String  awayMsg      = "";
   static       String  lastAwayName = "*Unknown*";

   public int StrAToIx(String x) {

      // For example takes "namelen 5" and returns 5.
      //
      // Character 7 is the separator, everything from character 8 on
      // is parsed as the number. Unparsable values or values outside
      // 2..24 keep the current namelen.

      int i=0; String s=x.substring(8);
      // cmdHandler calls this only when arg is longer than 8 characters, so substring(8) always
      // has text. parseInt does not trim, so "namelen  5" yields " 5", fails to parse and keeps
      // namelen.
      lm.Log("D", s);
      try {
         i = Integer.parseInt(s);
      } catch (Exception e) { return namelen; }
      if(i < 2 || i > 24)
         return namelen;
      else
         return i;
   }

   /**
    * Right-aligns names to namelen: it cuts longer names and left-pads shorter ones with spaces.
    * With namelen 10, "Bob" becomes seven spaces plus "Bob", and "Alexandrina9" becomes
    * "Alexandrin".
    */
   private static String StrPad(String x) {
      String s=x;
      if (s.length() > namelen)
         return s.substring(0,namelen);
      while (s.length() < namelen)
         s=" "+s;

      return s;
   }

   /**
    * Every outgoing line passes through here. When bConnected is false, the line is dropped
    * silently and is not logged.
    */
   public void sendRaw(String data)  {

      if(!bConnected)
         return;

      send.println(data);
      lm.Log("D", "<core> Sending: "+data);
   }

   public void Login() {
      // With protocol 1 this produces, for example, "LOGIN:1:Bob:secret".
      sendRaw("LOGIN:"+protocol+":"+name+":"+pass);
   }

   public void Go(String arena) {
      // A plain ?go passes an empty string, which sends "GO:".
      sendRaw("GO:"+arena);
   }

   public void ChangeFreq(String freq) {
      sendRaw("CHANGEFREQ:"+freq);
   }

   public void sendPub(String msg) {
      sendRaw("SEND:PUB:"+msg);
   }

   public void sendPriv(String player, String msg) {
      sendRaw("SEND:PRIV:"+player+":"+msg);
   }

   public void sendFreq(String freq, String msg) {
      sendRaw("SEND:FREQ:"+freq+":"+msg);
   }

   public void sendChat(String channel, String msg) {
      // The channel is separated from the text by ';' rather than ':', for example
      // "SEND:CHAT:1;hello".
      sendRaw("SEND:CHAT:"+channel+";"+msg);
   }

   public void sendMod(String msg) {
      sendRaw("SEND:MOD:"+msg);
   }

   public void sendCmd(String msg) {
      sendRaw("SEND:CMD:"+msg);
   }

   public void sendPrivCmd(String player, String msg) {
      sendRaw("SEND:PRIVCMD:"+player+":"+msg);
   }

   public void sendSquad(String squad, String msg) {
      sendRaw("SEND:SQUAD:"+squad+":"+msg);
   }

   /**
    * Strips the first character, normally '?', whatever it is. It matches on a lowercased copy;
    * namelen, away and log take their arguments from arg, so case is kept, while ignore and go use
    * the lowercased text. Most tests are startsWith, so branch order decides the outcome:
    * "?logout" reaches the log branch and "?exiting" quits.
    */
   public void cmdHandler(String msg) {

      if(msg == null) return;
      // Anything shorter than 2 characters has nothing after the prefix.
      if(msg.length() < 2) return;

      String arg = msg.substring(1);				// Strip ?
      String a   = arg.toLowerCase();

      // Local Commands

      if(a.startsWith("namelen")) {

         // Needs '=' or a space at index 7 and at least one character after it, for example
         // "namelen=12" gives 12.
         if (arg.length() > 8 &&
             (arg.charAt(7) == '=' ||
              arg.charAt(7) == ' '))
         {
            namelen = StrAToIx(arg);
            win.println("  Message Name Length: "+namelen);
         }

      } else if(a.startsWith("ignore")) {

         // The name is compared case-insensitively against the current player list. The scan stops
         // at the first match, and i equal to the list length means no player was found.
         if(arg.length() > 7) {
            int i;
            String s = a.substring(7, a.length());

            String plist[] = pd.lsPlayer();

            for(i=0; i < plist.length && !plist[i].equalsIgnoreCase(s);i++)
               ;

            if(i < plist.length) {
               String x = pd.getFlags(plist[i]);
               // An 'I' in the flags marks a player as ignored. The toggle removes every 'I' or
               // appends one.
               if(x != null && x.indexOf("I") >= 0) {
                  pd.setFlags(plist[i], x.replaceAll("I", ""));
                  win.println("  Listening: "+plist[i]);
               } else {
                  pd.setFlags(plist[i], x+"I");
                  win.println("  Ignoring: "+plist[i]);
               }
            } else {
               win.println("  Could not ?ignore '"+s+"'.");
            }
         }

      } else if(a.equals("enter")) {

         if(showEnterMsg == 0) {
            showEnterMsg = 1;
            win.println("  Enter Messages to chat");
         } else if(showEnterMsg == 1) {
            showEnterMsg = 2;
            win.println("  Enter Messages OFF");
         } else {
            showEnterMsg = 0;
            win.println("  Enter Messages to status bar");
         }

      } else if(a.equals("leave")) {

         if(showLeaveMsg == 0) {
            showLeaveMsg = 1;
            win.println("  Leave Messages to chat");
         } else if(showLeaveMsg == 1) {
            showLeaveMsg = 2;
            win.println("  Leave Messages OFF");
         } else {
            showLeaveMsg = 0;
            win.println("  Leave Messages to status bar");
         }

      } else if(a.equals("kill")) {

         if(showKillMsg == 0) {
            showKillMsg = 1;
            win.println("  Kill Messages to chat");
         } else if(showKillMsg == 1) {
            showKillMsg = 2;
            win.println("  Kill Messages OFF");
         } else {
            showKillMsg = 0;
            win.println("  Kill Messages to status bar");
         }

      } else if(a.startsWith("away")) {

         // "away msg" or "away=msg" sets the reply text. A bare "away", or "away" plus a single
         // trailing character, turns it off. Both paths reset lastAwayName, so the next private
         // sender gets the reply again.
         if(arg.length() > 5) {
            if(arg.charAt(4) == '=' || arg.charAt(4) == ' ') {
               awayMsg = arg.substring(5);
               lastAwayName = "*Unknown*";
               win.println("  Away message turned ON");
            }
         } else {
            awayMsg = "";
            lastAwayName = "*Unknown*";
            win.println("  Away message turned OFF");
         }

      }

      else if(a.startsWith("go ")) {
         Go(a.substring(3));
      } else if(a.equals("go")) {
         Go("");
      } else if(a.startsWith("log")) {
         // If a log is open it is closed, whatever the argument. If none is open, a file name must
         // follow "log " at index 4 to open one.
         if(bLogFileOpen) {
            lm.CloseChatLog();
            bLogFileOpen = false;
            win.println("  Log file closed");
         } else if(arg.length() > 4) {
            lm.OpenChatLog(arg.substring(4));
            bLogFileOpen = true;
            win.println("  Log file open: "+arg.substring(4));
         }
      } else if (a.startsWith("clear")) {
         win.clear();
      } else if(a.startsWith("disconnect")) {
         // The stage becomes STOPPED even when no connection is open.
         if(bConnected)
            disconnect();
         stage = STAGE_STOPPED;
      } else if(a.startsWith("exit")) {
         stage = STAGE_QUIT;
      }

      // Everything not handled above is sent to the server.

      else {

         // Echoes the command locally, then forwards it with '?' put back in front, whatever the
         // original prefix was.
         win.println(win.BLUE, "  "+StrPad(name)+"> ?"+arg);
         sendCmd("?"+arg);
      }
   }

   /**
    * Routes typed text by its leading characters. "//" is tested before "/", so a double slash
    * sends team chat, not a private message to the selected player. Text with no recognised prefix
    * goes to public chat.
    */
   public void chatHandler(String input){
      // Needs a non-empty name ended by a second colon. ":Bob:hi there" splits into ["Bob", "hi
      // there"]; the limit of 2 keeps any further colons in the text.
      if(input.startsWith(":") && input.substring(1).indexOf(":") > 0) {

         String args[] = input.substring(1).split(":", 2);

         sendPriv(args[0], args[1]);

         // When the target is not in the arena, the raw input is echoed and the name is recorded
         // as the last private contact.
         if(!pd.existPlayer(args[0])) {
            win.println(win.GREEN, "P "+input);
            win.addLastPrivPlayer(args[0]);
         } else
            win.println(win.GREEN, "P "+StrPad(name)+"> "+args[1]);

      } else if(input.startsWith(";")) {

         String args;
         String channel;
         // ";2;hello" sends "hello" on channel "2", and ";hello" uses channel "1". Only a
         // single-character channel is recognised.
         if(input.length() > 2 && input.charAt(2) == ';') {
            channel = ""+input.charAt(1);
            args = input.substring(3);
         } else {
            channel = "1";
            args = input.substring(1);
         }

         if(args.length() > 0) {
            sendChat(channel, args);
            win.println(win.ORANGE, "C "+channel+":"+name+"> "+args);
         }

      } else if(input.startsWith("//")) {

         if(input.length() > 2) {
            String args = input.substring(2);
            sendFreq(freq, args);
            win.println(win.YELLOW, "T "+StrPad(name)+"> "+args);
         }

      } else if(input.startsWith("\"")) {

         // These locals shadow the name and freq fields. The message goes to the selected player's
         // frequency, and this.name is used for our own echo.
         String name = win.getSelectedName();
         if(name == null)
            return;

         String freq = pd.getFreq(name);
         if(input.length() > 1) {
            String args = input.substring(1);
            sendFreq(freq, args);
            win.println(win.GREEN, "E "+StrPad(this.name)+"> ", win.BLUE, args);
         }

      } else if(input.startsWith("'")) {

         if(input.length() > 1) {
            String args = input.substring(1);
            sendFreq(freq, args);
            win.println(win.YELLOW, "T "+StrPad(name)+"> "+args);
         }

      } else if(input.startsWith("/")) {

         String player = win.getSelectedName();
         if(player == null)
            return;

         // Unlike the other prefixes, there is no length check here, so an empty private message
         // is sent.
         String msg = input.substring(1);
         sendPriv(player, msg);
         win.println(win.GREEN, "P "+StrPad(name)+"> "+msg);

      } else if(input.startsWith("\\")) {

         if(input.length() > 1) {
            String args = input.substring(1);
            sendMod(args);
            win.println(win.RED, "* "+StrPad(name)+"> "+args);
         }

      } else if(input.startsWith("=")) {

         if(input.length() > 1) {
            String f = input.substring(1);
            // Only requests the change. The freq field is updated when the server answers with
            // SHIPFREQCHANGE.
            ChangeFreq(f);
         }

      } else if(input.startsWith("#")) {

         // "#squad:text" splits at the first colon into the squad and the text.
         if(input.length() > 3 && input.indexOf(":") > 0) {
            String args[] = input.substring(1).split(":", 2);
            sendSquad(args[0], args[1]);
            win.println(win.GREEN, "P :#"+args[0]+":"+args[1]);
         }

      } else {
         sendPub(input);
         win.println(win.BLUE, "  "+StrPad(name)+"> "+input);
      }
   }

   /**
    * Receives the part after "MSG:". The type is matched case-insensitively, and split limits keep
    * any colons inside the message text. PUB, PRIV and FREQ lines from players flagged 'I' are
    * dropped.
    */
   public void msgHandler(String msg) {

      String a = msg.toUpperCase();

      if(a.startsWith("ARENA:"))   {

         // Normally printed as chat. After sheeptimer clears bGotSheep, only the first ARENA line
         // goes to setSheep, and then the flag is set again.
         if(bGotSheep)
            win.println("  "+msg.substring(6));
         else {
            bGotSheep = true;
            win.setSheep(msg.substring(6));
         }

      } else if(a.startsWith("PUB:")) {

         // "PUB:Bob:hi:there" splits into ["PUB", "Bob", "hi:there"].
         String args[] = msg.split(":", 3);
         String s;
         if((s = pd.getFlags(args[1])) == null || s.indexOf("I") < 0) {
            String x = StrPad(args[1]);
            win.println(win.BLUE, "  "+x+"> "+args[2]);
         }

      } else if(a.startsWith("PRIV:")) {

         String args[] = msg.split(":", 3);
         String s;
         if((s = pd.getFlags(args[1])) == null || s.indexOf("I") < 0) {
            lm.Log("D", "<core> Received: "+msg);

            String x = StrPad(args[1]);
            // With only two fields, the sender and the text arrive together as "name> text".
            // "PRIV:Bob> hi" prints "P (Bob)>hi", and args[1] is then reduced to "Bob" for the
            // steps that follow.
            if(args.length < 3) {
               int i = args[1].indexOf("> ");
               String t = args[1].substring(0, i);
               win.println(win.GREEN, "P ("+t+")>"+args[1].substring(i+2));
               args[1] = t;
            } else if(pd.existPlayer(args[1]))
               win.println(win.GREEN, "P "+x+"> "+args[2]);
            else
               win.println(win.GREEN, "P ("+args[1]+")>"+args[2]);

            win.addLastPrivPlayer(args[1]);

            // Replies once per run of messages from the same sender. Bob, Bob gives one reply;
            // Bob, Ann, Bob gives three.
            if(awayMsg.length() > 0 && !args[1].equals(lastAwayName)) {

               sendPriv(args[1], awayMsg);
               win.println(win.GREEN, "P "+StrPad(name)+"> "+awayMsg);
               lastAwayName = args[1];

            }

         }

      } else if(a.startsWith("FREQ:")) {

         String args[] = msg.split(":", 3);
         String s;
         if((s = pd.getFlags(args[1])) == null || s.indexOf("I") < 0) {

            s = pd.getFreq(args[1]);

            // Same freq as ours is shown as team chat; any other or unknown freq is shown as an "E"
            // line.
            if(freq.equals(s))
               win.println(win.YELLOW, "T "+StrPad(args[1])+"> "+args[2]);
            else
               win.println(win.GREEN, "E "+StrPad(args[1])+"> ",
                           win.BLUE, args[2]);

         }

      } else if(a.startsWith("CHAT:")) {

         win.println(win.ORANGE, "C "+msg.substring(5));

      } else if(a.startsWith("MOD:")) {

         String args[] = msg.split(":", 3);
         // Two-field lines, and lines starting "cheater {", are printed without the "> "
         // separator.
         if(args[1].startsWith("cheater {") || args.length < 3)
            win.println(win.RED, "* "+args[1]);
         else
            win.println(win.RED, "* "+args[1]+"> "+args[2]);

      } else if(a.startsWith("SYSOP:")) {

         win.println(win.RED, "? "+msg.substring(6));

      } else if(a.startsWith("SQUAD:")) {

         String args[] = msg.split(":", 4);
         // The second and third fields are shown in parentheses. The limit of 4 keeps colons in
         // the text.
         win.println(win.GREEN, "P ("+args[1]+")("+args[2]+")>"+args[3]);

      } else {

         lm.Log("M", "<core> Unhandled message: MSG:"+msg);

      }
   }

   /**
    * Dispatches one server line by its prefix, matched case-insensitively. updateTime runs after
    * every line, including unhandled ones. At end of stream readLine gives null, toUpperCase then
    * throws NullPointerException, and receive treats that as a disconnect.
    */
   public void mainHandler(String msg)    {

      String a = msg.toUpperCase();

      if(a.startsWith("LOGINBAD:"))      {

         lm.Log("E", "<core> Login failed: "+msg.substring(9));
         win.println("  WARNING: Login failed ("+msg.substring(9)+")");
         disconnect();

      } else if(a.startsWith("LOGINOK:"))   {

         lm.Log("D", "<core> Login OK ("+msg.substring(8)+")");
         // The name confirmed by the server replaces the one passed to connect. It is used for
         // echoes and for matching our own SHIPFREQCHANGE.
         name = msg.substring(8);
         sendRaw("GO:"+arena);

         // auto must be longer than one character. The task runs once after 3000 ms and then
         // cancels its own Timer.
         if(auto != null && auto.length() > 1) {
            Timer t = new Timer();
            t.schedule(new autotimer(this, t), 3000);
         } else
            lm.Log("D", "no auto commands");

      } else if(a.startsWith("INARENA:"))   {

         // "INARENA:arena:freq" stores both values, clears the player data and list, and adds
         // ourselves.
         String args[] = msg.split(":", 3);

         lm.Log("I", "<core> Entered "+args[1]+" on "+args[2]+"Ghz");

         arena = args[1];
         freq  = args[2];

         pd.reset();
         win.playerReset();
         win.playerEntered(name, freq);

         // 1250 ms after entering the arena, ?sheep is sent. See bGotSheep for how its reply is
         // captured.
         Timer t = new Timer();
         t.schedule(new sheeptimer(this, t), 1250);

      } else if(a.startsWith("PLAYER:"))    {

         /* PLAYER:NAME:Ship:Freq */

         String args[] = msg.split(":", 4);

         // Adds the player without any enter notice, unlike ENTERING.
         pd.insPlayer(args[1], args[2], args[3]);
         win.playerEntered(args[1], args[3]);

      } else if(a.startsWith("ENTERING:"))  {

         /* ENTERING:NAME:Ship:Freq */

         String args[] = msg.split(":", 4);

         pd.insPlayer(args[1], args[2], args[3]);

         if(showEnterMsg == 0)
            win.printStatus(args[1]+" entered arena");
         else if(showEnterMsg == 1)
            win.println("  "+args[1]+" entered arena");

         win.playerEntered(args[1], args[3]);

      } else if(a.startsWith("LEAVING:"))   {

         // The limit of 2 keeps the rest of the line as the name.
         String args[] = msg.split(":", 2);
         pd.rmPlayer(args[1]);

         if(showLeaveMsg == 0)
            win.printStatus(args[1]+" left arena");
         else if(showLeaveMsg == 1)
            win.println("  "+args[1]+" left arena");

         win.playerLeft(args[1]);

      } else if(a.startsWith("SHIPFREQCHANGE:"))  {

         /* SHIPFREQCHANGE:NAME:Ship:Freq */

         String args[] = msg.split(":", 4);

         lm.Log("D", "<core> [" + args[1] + "] "
                + "Changed ship/freq to ship " + args[2]
                + ", freq " + args[3]);

         // Removing and then inserting replaces the player's record with the new ship and
         // frequency.
         pd.rmPlayer(args[1]);
         pd.insPlayer(args[1], args[2], args[3]);

         if(args[1].equalsIgnoreCase(name))
            freq = args[3];

         win.playerFreqChange(args[1], args[3]);

      } else if(a.startsWith("KILL:"))      {

         // The fields are killer, victim, a third value, and a fourth that is appended only when
         // it is not "0". "KILL:Ann:Bob:5:0" shows "Bob(5) killed by: Ann", and
         // "KILL:Ann:Bob:5:12" shows "Bob(5:12) killed by: Ann".
         String args[] = msg.split(":", 5);

         String p = "";
         if(!args[4].equals("0"))
            p = ":"+args[4];

         if(showKillMsg == 0)
            win.printStatus(args[2]+"("+args[3]+p+") killed by: "+args[1]);
         else if(showKillMsg == 1)
            win.println("  "+args[2]+"("+args[3]+p+") killed by: "+args[1]);

      } else if(a.startsWith("MSG:"))       {

         msgHandler(msg.substring(4));

      } else {

         lm.Log("M", "<core> Unhandled message: "+msg);

      }

      win.updateTime();
   }

   /**
    * Because the collaborators are static, the latest core constructed replaces them. It also
    * registers itself with the ui.
    */
   public core(loggers lmm, config cfgg, ui winn, data pdd) {

      lm  = lmm;
      cfg = cfgg;
      win = winn;
      pd  = pdd;

      win.setCore(this);
   }

   /**
    * Stores the login settings and opens the socket. A 20-second read timeout makes readLine
    * return periodically. Both flags are set before start() so that run's loop sees them. A Thread
    * can be started only once, so a second connect on the same core fails with
    * IllegalThreadStateException, which the last catch logs.
    */
   public void connect(String  host,
                       int     port,
                       String  n,
                       String  p,
                       String  a,
                       String  au) {

      name = n;

      pass = p;
      arena = a;
      auto = au;

      lm.Log("I", "<core> Connecting to "+host+" on "+port);

      try {
         socket = new Socket(host, port);
         send = new PrintWriter(socket.getOutputStream(), true);
         recv = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         socket.setKeepAlive(true);
         socket.setSoTimeout(20000);

         bKeepGoing = true;
         bConnected = true;

         start();

      } catch(UnknownHostException e)  {
         lm.Log("E", "<core> Unknown host");
         win.println("  WARNING: "+e.getMessage()+" (unknown host)");

         // A failure here happens before bConnected is set, so disconnect runs only if an earlier
         // connection left the flag on.
         if(bConnected)
            disconnect();
      } catch(NoRouteToHostException e) {
         lm.Log("E", "<core> "+e.getMessage());
         win.println("  WARNING: "+e.getMessage()+" (no route)");
         if(bConnected)
            disconnect();
      } catch(ConnectException e)      {
         lm.Log("E", "<core> "+e.getMessage());
         win.println("  WARNING: "+e.getMessage()+" (TCP)");
         if(bConnected)
            disconnect();
      } catch(Exception e)             {
         lm.Log("E", "<core> "+e.getMessage());
         e.printStackTrace();
      }

   }

   /**
    * Reads and handles one line, blocking for up to 20 s. A timeout is ignored, so the loop simply
    * continues. Any NullPointerException from the handlers is also treated as a disconnect. Other
    * exceptions, such as a short field array from a malformed line, are logged, and reading
    * continues.
    */
   private void receive() {

      try {

         /*
          * SocketTimeoutException for setSoTimeout does not
          * cause a disconnect.
          */

         mainHandler(recv.readLine());

      } catch(SocketTimeoutException e) {
      } catch(NullPointerException e)     {
         lm.Log("D", "<core> null socket/disconnected");
         if(bConnected)
            disconnect();
         stage = STAGE_STOPPED;
      } catch(SocketException e) {
         lm.Log("D", "<core> socket closed/disconnected");
         if(bConnected)
            disconnect();
         stage = STAGE_STOPPED;
      } catch(Exception e)     {
         lm.Log("E", "<core> Receive error: "+e.getMessage());
         e.printStackTrace();
      }

   }

   public void run() {

      // Schedules the first NOOP 180 s after the loop starts.
      long lastNoop = System.currentTimeMillis() + 180000;

      Login();
      // The login line is sent before the window is shown.
      win.show();

      while(bKeepGoing) {

         try {
            // disconnect interrupts this sleep; the resulting exception is only logged, and the
            // loop ends because bKeepGoing is then false.
            Thread.sleep(350);
         } catch(InterruptedException e) {
            lm.Log("E", "<core> "+e.getMessage());
         } catch(Exception e) {
            lm.Log("E", "<core> "+e.getMessage());
            e.printStackTrace();
         }

         if(bConnected) {

            receive();

            // The check only happens after receive returns, which can take up to 20 s, so a NOOP
            // can go out up to about 20 s after it is due.
            if(System.currentTimeMillis() > lastNoop) {
               sendRaw("NOOP");
               lastNoop = System.currentTimeMillis() + 180000;
            }

         }

      }
   }

   /**
    * Splits auto at colons into at most 8 commands, so the eighth keeps any remaining colons. Each
    * command is trimmed and passed to cmdHandler, which drops its first character, so each needs a
    * prefix. "?go 1:?away afk" runs Go("1") and then sets an away message.
    */
   static class autotimer extends TimerTask {

      Timer timer;
      private final core owner;

      public autotimer(core owner, Timer t) {
         this.owner = owner;
         timer = t;
      }

      public void run() {
         String cmds[] = auto.split(":", 8);
         for(int i=0;i < cmds.length; i++) {
            owner.cmdHandler(cmds[i].trim());
         } 
         // Its Timer runs only this task, so cancelling it ends the Timer's thread.
         timer.cancel();         
      }      
   }

   static class sheeptimer extends TimerTask {

      Timer timer;
      private final core owner;

      public sheeptimer(core owner, Timer t) {
         this.owner = owner;
         timer = t;
      }

      public void run() {
         // The flag is cleared before the command is sent, so the reply is routed to setSheep.
         bGotSheep = false;
         owner.sendCmd("?sheep");
         timer.cancel();         
      }      
   }

   /**
    * Stops the loop and interrupts its sleep, shuts down both directions of the socket, then
    * closes the streams and the socket. bConnected is cleared only after every step returns; an
    * exception from an earlier step leaves it set.
    */
   public void disconnect() {
      try {

         bKeepGoing = false;

         interrupt();

         socket.shutdownInput();
         socket.shutdownOutput();

         send.close();
         recv.close();

         socket.close();

         bConnected = false;

      } catch(NullPointerException e)   {
         e.printStackTrace();
      } catch(SocketException e) {
         lm.Log("D", "<core> "+e.getMessage());
      } catch(Exception e)      {
         lm.Log("E", "<core> "+e.getMessage());
         e.printStackTrace();
      }

      // The warning is printed whether or not the close steps succeeded.
      win.println("  WARNING: Disconnected from server");
   }
}

/* eof */
