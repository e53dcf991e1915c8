/*
 * Builds the Swing chat window: a read-only "Sheep" line, a colored output pane beside a player
 * list, a two-row input box and a status bar with a clock. Each insertion into the input box is
 * handled later on the event thread. That handler recolors the text by its leading prefix and, on
 * a line break, passes the text to the core's cmdHandler or chatHandler. Output lines go to the
 * pane, standard output and the chat log. A ring of the last five private-message names lets the
 * user cycle targets by typing "::", and setCore must be called before input or closing the
 * window, because both paths use the core field.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ui {
	static final int version = 9;
	static loggers lm;
	/**
	 * Null until setCore; the window listener, input handler and list renderer all dereference it.
	 */
	core ml;
	data pd;
	
	private JFrame frame;
	private JTextArea sheepText;
	private JTextPane out;
	private AbstractDocument outDoc;
	private JList list;
	private DefaultListModel listModel;
	private JTextArea in;
	private JLabel statusLabel;
	private JLabel timeLabel;
	private Color renderColor;
	/**
	 * Player name to frequency, read by ListRenderer to pick each name's color.
	 */
	Hashtable plist;
	
	/**
	 * Indexed by the constants below; the println methods clamp any int into 0 to 7, so every
	 * index picks one of these.
	 */
	protected Color[] colors;
	final int GREY = 0;
	final int GREEN = 1;
	final int BLUE = 2;
	final int RED = 3;
	final int YELLOW = 4;
	final int PURPLE = 5;
	final int ORANGE = 6;
	final int PINK = 7;
	
	static final int MAX_LAST = 5;
	/**
	 * Ring of recent private-message names, newest at index 0, with empty strings as free slots;
	 * lastIndex is the cursor that getLastPrivPlayer cycles from.
	 */
	static String[] lastName;
	static int lastIndex = 0;
	
	public ui(loggers l, data d) {
		lm = l;
		ml = null;
		pd = d;
		plist = new Hashtable();
		
		// set cross-platform look and feel
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) { }
		
		// colors
		colors = new Color[8];
		colors[GREY] = new Color(189, 181, 181);
		colors[GREEN] = new Color(107, 222, 90);
		colors[BLUE] = new Color(181, 181, 255);
		colors[RED] = new Color(222, 49, 8);
		colors[YELLOW] = new Color(255, 189, 41);
		colors[PURPLE] = new Color(181, 132, 239);
		colors[ORANGE] = new Color(239, 107, 24);
		colors[PINK] = new Color(255, 140, 156);
		
		// lastName init
		lastName = new String[MAX_LAST];
		// Slots start as empty strings rather than null so addLastPrivPlayer can call
		// equalsIgnoreCase on every slot.
		for (int i=0; i<MAX_LAST; i++) lastName[i] = new String("");
		
		// create frame
		frame = new JFrame("chatnet");
		Component contents = createComponents();
		frame.getContentPane().add(contents, BorderLayout.CENTER);
		    
		// quit on close
		frame.addWindowListener(new WindowAdapter() {
  public void windowClosing(WindowEvent e) {
    // Closing only sets the core's stage; this listener neither disposes the frame nor exits.
    ml.stage = ml.STAGE_QUIT;
  }
});
		
		// place frame and pack it
		frame.setLocation(30,30);
		frame.pack();
	}
	
	public void setCore(core m) {
		ml = m;
	}
	
	public Component createComponents() {
		
		JLabel sl = new JLabel("Sheep: ");
			
		sheepText = new JTextArea();
		sheepText.setRows(1);
		sheepText.setFont(new Font("Monospaced", Font.PLAIN, 11));
		sheepText.setBackground(Color.BLACK);
		sheepText.setForeground(colors[GREEN]);
		sheepText.setEditable(false);
		
		out = new JTextPane();
		out.setEditable(false);
		out.setBackground(Color.BLACK);
		out.setCaretPosition(0);
		StyledDocument doc = out.getStyledDocument();
		// outDoc must be set here because every println and clear writes through it.
		if (doc instanceof AbstractDocument) {
			outDoc = (AbstractDocument)doc;
			try {
				SimpleAttributeSet initialAttribs = new SimpleAttributeSet();
				StyleConstants.setFontFamily(initialAttribs, "Monospaced");
				StyleConstants.setFontSize(initialAttribs, 11);
				StyleConstants.setForeground(initialAttribs, colors[GREEN]);
				outDoc.insertString(outDoc.getLength(), "Type ?exit to quit", initialAttribs);
			} catch (BadLocationException e) {
				lm.Log("E", "Couldn't insert initial text.");
				lm.Log("E", e.getMessage());
			}
		}
		else {
			lm.Log("E", "Text pane's document isn't an AbstractDocument!");
			ml.disconnect();
		}
		
		listModel = new DefaultListModel();
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL);
		list.setVisibleRowCount(8);
		list.setFixedCellWidth(110);
		list.setFont(new Font("Monospaced", Font.PLAIN, 11));
		list.setBackground(Color.BLACK);
		list.setForeground(colors[YELLOW]);
		ListRenderer renderer = new ListRenderer(this);
		list.setCellRenderer(renderer);
		
		in = new JTextArea();
		in.setRows(2);
		in.setFont(new Font("Monospaced", Font.PLAIN, 11));
		in.setBackground(Color.BLACK);
		in.setForeground(colors[BLUE]);
		in.setCaretColor(colors[BLUE]);
		in.setLineWrap(true);

		// Only insertions trigger the handler, so deleting text neither recolors the input nor
		// resets lastIndex.
		in.getDocument().addDocumentListener(new uiChatInputDocListener());
		
		statusLabel = new JLabel("Ready");
		statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		timeLabel = new JLabel("[00:00]");
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		/* panels layout: 
		     1
		2,  2,  2
		       3
		       4
		*/
		JPanel p1 = new JPanel(); // sheep:
		p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
		JPanel p2 = new JPanel(); // out, list
		p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
		JPanel p3 = new JPanel(new GridLayout(1,1)); // in
		JPanel p4 = new JPanel(); // status, time
		p4.setLayout(new BoxLayout(p4, BoxLayout.X_AXIS));
		
		contentPane.add(p1);
		contentPane.add(p2);
		contentPane.add(p3);
		contentPane.add(p4);
		
		// p1 components
		p1.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		p1.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
		p1.add(sl);
		p1.add(sheepText);
		
		// p2 components
		JScrollPane outScroller =
			new JScrollPane(out, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		outScroller.setPreferredSize(new Dimension(384, 200));
		p2.add(outScroller);
		JScrollPane listScroller =
			new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		listScroller.setBorder(BorderFactory.createEmptyBorder(0, 2, 1, 0));
		listScroller.setMaximumSize(new Dimension(110, Integer.MAX_VALUE));
		p2.add(listScroller);
		
		// p3 components
		p3.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
		p3.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		JScrollPane inScroller =
			new JScrollPane(in, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		p3.add(inScroller);
		
		// p4 components
		p4.add(statusLabel);
		p4.add(Box.createHorizontalGlue());
		p4.add(timeLabel);
		
		return contentPane;
	}


	/* reacts to typing events in the input area */
	class uiChatInputDocListener implements DocumentListener {
	  
	  public uiChatInputDocListener() {
	  }
	  
	  public void insertUpdate(DocumentEvent e) {
	  	// Deferred with invokeLater because a document listener may not change the document that
	  	// is notifying it, and the handler calls setText.
	  	SwingUtilities.invokeLater(new uiChatInputThreadSafe());
		}
	  
	  public void removeUpdate(DocumentEvent e) {
		}

	  public void changedUpdate(DocumentEvent e) {
	  }
	}
	
	/* handles typing in the input area */
	class uiChatInputThreadSafe implements Runnable { 
	  public void run() {
			String str = in.getText();

			// "//" and "'" are tested before "/" because every "//" line also starts with "/".
			if ((str.startsWith("//"))||(str.startsWith("'"))) {
				in.setForeground(colors[YELLOW]);
				in.setCaretColor(colors[YELLOW]);
			}
			else if (str.startsWith("/")) {
				in.setForeground(colors[GREEN]);
				in.setCaretColor(colors[GREEN]);
			}
			else if (str.startsWith(";")) {
				in.setForeground(colors[ORANGE]);
				in.setCaretColor(colors[ORANGE]);
			}
			else if (str.startsWith("\\")) {
				in.setForeground(colors[RED]);
				in.setCaretColor(colors[RED]);
			}
			else {
				in.setForeground(colors[BLUE]);
				in.setCaretColor(colors[BLUE]);
			}
			
			// Resetting the cursor whenever the box holds under two characters makes name cycling
			// restart from the newest entry for each new message.
			if (str.length() < 2) lastIndex=0;
			
			// Enter inserts a newline into the text area, so a line break marks a finished
			// message; every CR and LF is stripped, and pasted multi-line text is sent as one
			// joined line.
			if ((str.indexOf("\n") >= 0)
			||  (str.indexOf("\r") >= 0)) {
				str = str.replaceAll("\n","");
				str = str.replaceAll("\r","");
				
				if (!str.trim().equals("")) {
					// Lines starting with "?" or "*" go to the core as commands and the rest as
					// chat; whitespace-only lines are not sent but are still cleared.
					if ((str.startsWith("?")) || (str.startsWith("*")))
					    ml.cmdHandler(str);
					else
						ml.chatHandler(str);
				}
				
				in.setText("");
			} else if (str.endsWith("::")) {
				// Typing "::" splits into three empty parts and becomes ":name:" with the newest
				// name. Typing one more ":" gives ":name::", whose third part is also empty, so it
				// is replaced by the next name in the ring, cycling through recent targets.
				String parms[] = str.split(":",4);
				if ((parms.length>2)
				&& (parms[2].length() == 0)
				&& str.startsWith(":")) {
					String lastPlayer = getLastPrivPlayer();
					if (lastPlayer.length()>0)
						in.setText(":"+lastPlayer+":");
				}
			}
		}
	}

	public void show() {
		frame.setVisible(true);
		in.requestFocus();
		return;
	}
	
	public void hide() {
		frame.setVisible(false);
		return;
	}
	
	public void setSheep(String sheep) {
		sheepText.setText(sheep);
		return;
	}
	
	public String getSelectedName() {
		return (String)list.getSelectedValue();
	}
	
	public void addLastPrivPlayer(String name) {
		// A repeat of the newest name changes nothing, not even the cycle cursor.
		if (lastName[0].equalsIgnoreCase(name)) return;
		
		// FIFO
		for (int i=MAX_LAST-1; i>0; i--) lastName[i] = lastName[i-1];
		lastName[0] = name;
		
		// delete old occurances
		for (int i=1; i<MAX_LAST; i++) {
			if (lastName[i].equalsIgnoreCase(name)) lastName[i] = "";
		}
		
		lastIndex = 0; return;
	}
	
	public String getLastPrivPlayer() {
		return getLastPrivPlayer(lastIndex);
	}
	
	public String getLastPrivPlayer(int i) {
		// Scans at most MAX_LAST slots from i, skipping empty slots, and leaves lastIndex just
		// past the name returned. Example: with ["ann","bob","","",""] from 0, calls return "ann",
		// then "bob", then "ann" again after skipping three empty slots; with every slot empty the
		// result is "".
		if (i != lastIndex) lastIndex=i;

		String name;
		for (int a=0; a<MAX_LAST; a++) {
			name = lastName[lastIndex++];
			lastIndex %= MAX_LAST;
			if ((name != null) && (name.length() > 0)) return name;
		}
	
		return "";
	}
	
	/* a and b are color indexes */
	public void println(int a, String one, int b, String two) {
		// Out-of-range indexes are clamped, so -3 prints grey and 12 prints pink.
		if (a < 0) a = 0; if (a > 7) a = 7;
		if (b < 0) b = 0; if (b > 7) b = 7;
		try {
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setFontFamily(attribs, "Monospaced");
			StyleConstants.setFontSize(attribs, 11);
			StyleConstants.setForeground(attribs, colors[a]);
			// Each line is prefixed with a newline rather than ending with one, so the pane never
			// ends in a blank line; the two parts differ only in color.
			outDoc.insertString(outDoc.getLength(), "\n"+one, attribs);
			StyleConstants.setForeground(attribs, colors[b]);
			outDoc.insertString(outDoc.getLength(), two, attribs);
			// Moving the caret to the end scrolls the pane to the newest line.
			out.setCaretPosition(outDoc.getLength());
		} catch (BadLocationException e) {
			lm.Log("E", "Couldn't insert text.");
			lm.Log("E", e.getMessage());
		}
		// The same text also goes to standard output and to the chat log, which drops it when no
		// chat log is open.
		System.out.println(one + two);
		lm.Log(one + two);
		return;
	}
	
	public void println(int color, String s) {
		if (color < 0) color = 0; if (color > 7) color = 7;
		try {
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setFontFamily(attribs, "Monospaced");
			StyleConstants.setFontSize(attribs, 11);
			StyleConstants.setForeground(attribs, colors[color]);
			outDoc.insertString(outDoc.getLength(), "\n"+s, attribs);
			out.setCaretPosition(outDoc.getLength());
		} catch (BadLocationException e) {
			lm.Log("E", "Couldn't insert text.");
			lm.Log("E", e.getMessage());
		}
		System.out.println(s);
		lm.Log(s);
		return;
	}
	
	public void println(String s) {
		println(GREEN, s);
		return;
	}
	
	public void printStatus(String s) {
		statusLabel.setText(s);
		updateTime();
		return;
	}
	
	public void clear() {
		// This also removes the startup hint; the notice needs no leading newline because the
		// document is now empty.
		out.setText("");
		try {
			SimpleAttributeSet attribs = new SimpleAttributeSet();
			StyleConstants.setFontFamily(attribs, "Monospaced");
			StyleConstants.setFontSize(attribs, 11);
			StyleConstants.setForeground(attribs, colors[GREEN]);
			outDoc.insertString(outDoc.getLength(), "Chat buffer cleared", attribs);
			out.setCaretPosition(outDoc.getLength());
		} catch (BadLocationException e) {
			lm.Log("E", "Couldn't insert text.");
			lm.Log("E", e.getMessage());
		}
		return;
	}
	
	public void updateTime() {
		// The hour has no leading zero, so 9:05 shows as "[9:05]"; the label changes only when
		// printStatus runs, not on a timer.
		SimpleDateFormat timefmt = new SimpleDateFormat("H:mm",Locale.getDefault());
		timeLabel.setText("[" + timefmt.format(new Date()) + "]");
		return;
	}
	
	public void playerEntered(String name, String freq) {
		listModel.addElement(name);
		plist.put(name, freq);
	}
	
	public void playerLeft(String name) {
		listModel.removeElement(name);
		plist.remove(name);
	}
	
	public void playerReset() {
		listModel.clear();
		plist = new Hashtable();
	}
	
	public void playerFreqChange(String name, String freq) {
		// Removing and re-adding moves the player to the bottom of the list as well as updating
		// the frequency.
		playerLeft(name);
		playerEntered(name, freq);
	}
	
	static class ListRenderer extends JLabel implements ListCellRenderer {
		Color yellow, grey;
		private final ui owner;
		
		public ListRenderer(ui d) {
			owner = d;
			// Same RGB values as the ui's YELLOW and GREY entries, held as separate objects.
			yellow = new Color(255, 189, 41);
			grey = new Color(189, 181, 181);
		}
		
		public Component getListCellRendererComponent(JList list,
    	    Object value,
        	int index,
	        boolean isSelected,
        	boolean cellHasFocus) {
		  
			String name = value.toString();
			
			// Selection is shown by a leading bar, because the background is always reset to the
			// list's own.
			if (isSelected) setText("|"+name);
			else setText(name);
			
			setBackground(list.getBackground());
			
			String f1 = (String)owner.plist.get(name);
			// Names on the core's current frequency show yellow; names with another frequency or
			// no entry in plist show grey.
			if ((f1!=null) && f1.equals(owner.ml.freq))
				setForeground(yellow);
			else setForeground(grey);
			
			setEnabled(list.isEnabled());
			setFont(list.getFont());
			setOpaque(true);
			return this;
		}
	}
}
