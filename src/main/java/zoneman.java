/*
 * Swing window for choosing a game server from zone.dat, editing the login name, password and auto
 * text, pinging servers, and starting a connection through the core object. readProfile parses
 * zone.dat into serverTable and descriptionTable, keyed by list row, and fills two parallel list
 * models: names on the left, population on the right. The New Server, Edit and Delete buttons
 * change the tables, then write zone.dat and read it back so keys and rows are renumbered
 * together. Hiding the window saves zone.dat and config changes, and closing it saves the config
 * changes and exits.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class zoneman {
	final static int version = 0x07;

	static loggers lm;
	static config cfg;
	static ui     win;
	static core   ml;

	/**
	 * Both tables use the list row index as a decimal string key. serverTable holds the raw
	 * "name,host,port,..." line, and descriptionTable holds the text of the following "#" line
	 * without the '#'. The selected row index is used directly as the key, so keys must stay equal
	 * to rows.
	 */
	static Hashtable serverTable;
	static Hashtable descriptionTable;

	private JFrame frame;
	private JList serverList;
	private JList popList;
	private DefaultListModel serverListModel;
	private DefaultListModel popListModel;
	private JTextField nameField;
	private JPasswordField passField;
	private JTextField autoField;

	/**
	 * The frame is built and packed here but left hidden. show() must be called to display it and
	 * load the server list.
	 */
	public zoneman(loggers lm, config cfg, ui win, core ml)
	{
		this.lm = lm;
		this.cfg = cfg;
		this.win = win;
		this.ml = ml;

		//setup window
		try
		{
			// If the look and feel can't be set, the error is ignored and the default look stays.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		}
		catch (Exception e) {}

		frame = new JFrame("zone manager");
		Component contents = createComponents();
		frame.getContentPane().add(contents, BorderLayout.CENTER);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				//write all user changes on window close
				writeConfig("chatnet.conf");
				// Exits the whole program after the config is saved; zone.dat is not written here,
				// because each button handler and hide() already save it.
				System.exit(0);
			}
		});

		frame.setLocation(64, 64);
		frame.pack();
	}

	public Component createComponents()
	{
		//setup components
		JLabel nameText = new JLabel("Name: ");
		String name = cfg.GetStr("ChatNet", "Name");
		// Defaults are used when the config has no value, and they later count as user changes for
		// writeConfig only if the config holds that key.
		if (name == null) name = "chatnet";
		nameField = new JTextField(name);
		nameField.setFont(new Font("Monospaced", Font.PLAIN, 11));

		JLabel passText = new JLabel("Pass: ");
		String pass = cfg.GetStr("ChatNet", "Pass");
		if (pass == null) pass = "@chatnet";
		passField = new JPasswordField(pass);
		passField.setFont(new Font("Monospaced", Font.PLAIN, 11));

		ListListener listListener = new ListListener();
		serverListModel = new DefaultListModel();
		serverList = new JList(serverListModel);
		serverList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		serverList.setLayoutOrientation(JList.VERTICAL);
		serverList.setFont(new Font("Monospaced", Font.PLAIN, 11));
		serverList.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		serverList.addListSelectionListener(listListener);

		popListModel = new DefaultListModel();
		popList = new JList(popListModel);
		popList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		popList.setLayoutOrientation(JList.VERTICAL);
		popList.setFont(new Font("Monospaced", Font.PLAIN, 11));
		// The population list keeps a narrow fixed width so the server list takes the remaining
		// horizontal space.
		popList.setPreferredSize(new Dimension(48, 128));
		popList.setMaximumSize(new Dimension(48, Integer.MAX_VALUE));
		popList.addListSelectionListener(listListener);

		JLabel autoText = new JLabel("Auto: ");
		autoField = new JTextField(cfg.GetStr("ChatNet", "Auto"));
		autoField.setFont(new Font("Monospaced", Font.PLAIN, 11));

		JButton connectButton = new JButton("Connect");
		JButton pingButton = new JButton("Ping");
		JButton newserverButton = new JButton("New Server");
		JButton deleteButton = new JButton("Delete");
		JButton editButton = new JButton("Edit");

		connectButton.addActionListener(new ConnectListener());
		pingButton.addActionListener(new PingListener());
		deleteButton.addActionListener(new DeleteListener());
		newserverButton.addActionListener(new NewServerListener());
		editButton.addActionListener(new EditListener());

		//put things together
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel row1 = new JPanel();
		row1.setLayout(new BoxLayout(row1, BoxLayout.X_AXIS));
		JPanel row2 = new JPanel();
		row2.setLayout(new BoxLayout(row2, BoxLayout.X_AXIS));
		JPanel row3 = new JPanel();
		row3.setLayout(new BoxLayout(row3, BoxLayout.X_AXIS));
		JPanel row4 = new JPanel();
		row4.setLayout(new BoxLayout(row4, BoxLayout.X_AXIS));

		row1.add(nameText);
		row1.add(nameField);
		row1.add(passText);
		row1.add(passField);
		row1.add(Box.createHorizontalGlue());
		row1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		row1.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		contentPane.add(row1);

		// Both lists sit in one panel inside a single scroll pane, so they scroll together and row
		// i of each list shows the same server.
		row2.add(serverList);
		row2.add(popList);
		contentPane.add(new JScrollPane(row2, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));

		row3.add(autoText);
		row3.add(autoField);
		row3.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		contentPane.add(row3);

		row4.add(Box.createHorizontalGlue());
		row4.add(connectButton);
		row4.add(pingButton);
		row4.add(newserverButton);
		row4.add(deleteButton);
		row4.add(editButton);
		row4.add(Box.createHorizontalGlue());
		row4.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		contentPane.add(row4);

		return contentPane;
	}

	/**
	 * Mirrors a selection in either list onto the other, so clicking a population cell selects its
	 * server row.
	 */
	class ListListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			if (e.getSource() == serverList)
				popList.setSelectedIndex(serverList.getSelectedIndex());
			else
				serverList.setSelectedIndex(popList.getSelectedIndex());
		}
	}

	class ConnectListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			//fetch things nessecary for connection
			int selected = serverList.getSelectedIndex();
			if (selected < 0) return;	// no selection, do nothing
			String host = getServerHost();
			int port = getServerPort();
			String name = nameField.getText();
			String pass = new String(passField.getPassword());
			String arena = cfg.GetStr("ChatNet", "Arena");
			if (arena == null) arena = "";
			String auto = autoField.getText();

			// hide() saves zone.dat and the config before the main window appears and the
			// connection starts.
			hide();
			win.show();
			ml.connect(host, port, name, pass, arena, auto);
			// The stage is set only after connect returns.
			ml.stage = ml.STAGE_RUNNING;
		}
	}

	class PingListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int selected = serverList.getSelectedIndex();
			if (selected < 0) return;
			String host = getServerHost();
			// Pings one port above the game port, e.g. a line with port 5000 is pinged on 5001.
			int port = getServerPort() + 1;

			ping pm = new ping(lm);
			// This runs on the event thread inside the button handler, and the population cell
			// updates once the ping returns; a negative result is shown as "[DOWN]".
			int popval = pm.pingServer(host, port);
			pm.finish();
			String popstr = "" + popval;
			if (popval < 0) popstr = "[DOWN]";

			popListModel.set(selected, popstr);
		}
	}

	class DeleteListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int selected = serverList.getSelectedIndex();
			if (selected < 0) return;
			// Row index doubles as the table key.
			String whichDoom = "" + selected;

			//delete entries
			serverTable.remove(whichDoom);
			descriptionTable.remove(whichDoom);

			//write and update list
			writeProfile("zone.dat");
			// Deleting leaves a gap in the keys, e.g. removing "1" from 0,1,2; writeProfile skips
			// the gap and the re-read renumbers the rows to 0,1.
			readProfile("zone.dat");
		}
	}

	class NewServerListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String entry = askServer(null);
			if (entry == null) return;

			// readProfile numbers the keys from 0 without gaps, so the size is the next key
			serverTable.put("" + serverTable.size(), entry);

			writeProfile("zone.dat");
			readProfile("zone.dat");
		}
	}

	class EditListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int selected = serverList.getSelectedIndex();
			if (selected < 0) return;
			String entry = askServer((String) serverTable.get("" + selected));
			if (entry == null) return;

			// the description stays under the same key
			serverTable.put("" + selected, entry);

			writeProfile("zone.dat");
			readProfile("zone.dat");
		}
	}

	// Asks for a zone.dat line; null on Cancel or when it has fewer than three fields.
	private String askServer(String line)
	{
		String entry = JOptionPane.showInputDialog(frame, "name,host,port", line);
		if (entry == null || entry.split(",", 5).length < 3) return null;
		return entry;
	}

	public void show()
	{
		frame.setVisible(true);
		// The list is reloaded each time the window is shown, after it becomes visible.
		readProfile("zone.dat");
	}

	public void hide()
	{
		frame.setVisible(false);
		writeProfile("zone.dat");
		writeConfig("chatnet.conf");
	}

	public void addServer(String name, String pop)
	{
		serverListModel.addElement(name);
		popListModel.addElement(pop);
	}

	public void resetServer()
	{
		// New models are installed rather than cleared, so addServer, which uses the fields, fills
		// the models the lists now display.
		serverListModel = new DefaultListModel();
		serverList.setModel(serverListModel);
		popListModel = new DefaultListModel();
		popList.setModel(popListModel);
	}

	public String getServerName()
	{
		int num = serverList.getSelectedIndex();
		if (num < 0) return null;
		// Field 0 is the name, 1 the host, 2 the port; the limit of 5 keeps any extra commas
		// inside the fifth field.
		return ((String) serverTable.get("" + num)).split(",", 5)[0];
	}

	public String getServerHost()
	{
		int num = serverList.getSelectedIndex();
		if (num < 0) return null;
		return ((String) serverTable.get("" + num)).split(",", 5)[1];
	}

	public int getServerPort()
	{
		int num = serverList.getSelectedIndex();
		// With no selection, 5000 is returned instead of a parsed port.
		if (num < 0) return 5000;
		return Integer.parseInt(((String) serverTable.get("" + num)).split(",", 5)[2]);
	}

	public void readProfile(String whichfile)
	{
		// Pinging on load is on unless PingOnLoad is set to something other than 1.
		boolean doPing = (cfg.GetInt("ChatNet", "PingOnLoad", 1) == 1);

		resetServer();

		serverTable = new Hashtable();
		descriptionTable = new Hashtable();
		String temp;
		FileReader fr;

		//check to see if the file is accessible
		try
		{
			fr = new FileReader(whichfile);
		}
		catch (IOException e)
		{
			lm.Log("E", "<zoneman> Cannot open '" + whichfile + "' for reading");
			lm.Log("E", "<zoneman> " + e.getMessage());
			// When zone.dat can't be opened, one built-in entry is shown so the list is never
			// empty; nothing is written to disk here.
			descriptionTable.put("" + 0, "this is a test zone for asss.");
			serverTable.put("" + 0, "asss test zone,203.0.113.10,5000,,0");
			addServer("asss test zone", "???");
			return;
		}

		BufferedReader br = new BufferedReader(fr);
		boolean lastline = false;
		int linectr = 0;

		while(true)
		{
			try
			{
				// Reading stops as soon as the reader reports no data ready, not only at end of
				// file.
				if (br.ready() == false) break;
				temp = br.readLine();
			}
			catch(IOException e)
			{
				lm.Log("E", "<zoneman> " + e.getMessage());
				break;
			}

			temp = temp.trim();

			// Blank lines and single characters are skipped and do not reset lastline, so a
			// description may follow its server line after a blank line.
			if (temp.length() < 2) continue;

			//process the line
			if (temp.startsWith("#") && lastline == true)
			{
				//read the line as a description
				descriptionTable.put("" + (linectr - 1), temp.substring(1));
				lastline = false;
			}
			else
			{
				//break the line into components
				String [] list = temp.split(",", 5);
				// Only listed lines are stored and counted, so keys stay list rows.
				lastline = (list.length >= 3);
				if (lastline)
				{
					serverTable.put("" + linectr, temp);
					addServer(list[0], "???");
					if (doPing)
						SwingUtilities.invokeLater(new pingLater(linectr));
					linectr++;
				}
			}
		}

		try
		{
			br.close();
		}
		catch (IOException e)
		{
		}
	}

	class pingLater implements Runnable {
		int num;

		public pingLater(int i)
		{
			num = i;
		}

		public void run()
		{
			//check if num is invalid
			if (num < 0) return;
			// The key is looked up in whatever serverTable is current when the task runs, so a row
			// removed by a later reload is skipped.
			if (serverTable.get("" + num) == null) return;

			//load from table
			String [] fields = ((String) serverTable.get("" + num)).split(",", 5);
			String address = fields[1];
			int port = Integer.parseInt(fields[2]) + 1;

			ping pm = new ping(lm);
			int popval = pm.pingServer(address, port);
			pm.finish();
			String popstr = "" + popval;
			if (popval < 0) popstr = "[DOWN]";

			//set the new string
			popListModel.set(num, popstr);
		}
	}

	//write the serverlist
	public void writeProfile(String whichfile)
	{
		PrintWriter pw;

		try
		{
			pw = new PrintWriter(new FileOutputStream("zone.dat", false));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}

		//read the data
		int max = serverTable.size();
		String temp;
		String edata;

		// Stored keys may have a gap after a delete; each missing key raises max by one so every
		// entry is still reached. Example: keys 0 and 2, size 2: i=0 writes, i=1 is missing so max
		// becomes 3, and i=2 writes.
		for(int i = 0; i < max; i++)
		{
			temp = (String) serverTable.get("" + i);
			edata = (String) descriptionTable.get("" + i);
			if (temp == null)
			{
				max++;
				continue; // next pass
			}
			else
				pw.println(temp);

			//check if the edata exists
			if (edata != null)
				pw.println("#" + edata);
		}

		pw.close();
	}

	/**
	 * A line is written only when the key already exists in the config and the new value differs
	 * from the current one; null values and keys the config lacks are skipped.
	 */
	private void updateKey(PrintWriter pw, String section, String key, String value)
	{
		if (value == null) return;

		String current = cfg.GetStr(section, key);
		if (current == null)
			return;

		if (!current.equals(value))
			pw.println(section + ":" + key + "=" + value);
	}

	public void writeConfig(String whichfile)
	{
		PrintWriter pw;

		try
		{
			// The file is opened in append mode, so changed keys are added as "section:key=value"
			// lines after the existing content.
			pw = new PrintWriter(new FileOutputStream(whichfile, true));
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}

		updateKey(pw, "ChatNet", "Name", nameField.getText());
		updateKey(pw, "ChatNet", "Pass", new String(passField.getPassword()));
		updateKey(pw, "ChatNet", "Auto", autoField.getText());

		pw.close();
	}
} //EOF
