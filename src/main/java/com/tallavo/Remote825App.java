/*
 * Runs a Swing window that hosts a DspApplet panel and drives it from a menu of saved connections.
 * main creates the shared connectInfo list and the frame, fills the list from remote825.cfg in the
 * user's home folder, builds the menu, then the panel, and only then calls the panel's init.
 * createMenu uses the static frame, so frame must be assigned first, and the menu listeners read
 * emulatorPanel only when fired, after createGUI has set it. Choosing a connection hands its
 * ConnectInfo to the panel and starts it. Manage edits the list through a ConnectPanel and, on
 * change, rewrites the file and rebuilds the Connections menu.
 */
package com.tallavo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Remote825App extends JFrame implements ChangeListener, ActionListener {
	private static final String strAppName = "Cardinal 825 Remote Control";
	private static final String strCopyright = "Copyright \u00a9 2023 Cardinal Scale Manufacturing Company";
	private static final String strVersion = "Version 1.5  2023-05-25";

	private static final long serialVersionUID = 611281169442268163L;
	/**
	 * Shared list of connections, indexed by the number in each "connect n" action command; it
	 * must be created before readCfgFile, which clears it first.
	 */
	public static Vector<ConnectInfo> connectInfo;
    public static Remote825App frame;
    public JLabel status;
    private JRadioButtonMenuItem optionsColor;
    private JRadioButtonMenuItem optionsBW;
    private JMenu connections;
    private DspApplet emulatorPanel;

    /**
     * Replaces connectInfo with the entries of remote825.cfg, one per non-empty line as
     * name,ip,port,user,password. A built-in default entry is added first and is removed only when
     * the first non-empty line is reached, so a missing or empty file leaves exactly that one
     * entry. A line with fewer than five fields or a non-numeric port raises an exception that
     * ends reading. Entries added before the failing line are kept, but the default is already
     * gone by then.
     */
    public static void readCfgFile() {
        String line;
        String[] item;
        String portStr;
        String[] portItem;
        int cnt = 0;

        
        connectInfo.removeAllElements();
        // save default entry
		ConnectInfo info = new ConnectInfo();
		info.name = "Site 1";
		info.ip = "192.168.1.21";
		info.port = 1100;
		info.imagePort = 0;
		info.user = "ADMIN";
		info.password = "PASSWORD";
		connectInfo.add(info);
	
        String homePath = System.getProperty("user.home");
        homePath += "/remote825";
        System.out.println("homePath [" +homePath+ "]");
        File fileDir = new File(homePath);
        
	    try {
			// mkdir returns false rather than throwing when the folder already exists, so later
			// runs continue normally.
			fileDir.mkdir();
		} catch (Exception ex) {
			System.out.println("mkdir exception "+ex);
		}
	    String cfgFile = homePath + "/remote825.cfg";
	    BufferedReader br = null;
	    try {
			br = new BufferedReader(new FileReader(cfgFile));
			line = br.readLine();
			while (line != null) {
				if (line.length() > 0) {
					item = splitCfgLine(line);
					if (cnt == 0) {
						connectInfo.removeAllElements();
					}
					cnt++;
					info = new ConnectInfo();
					info.name = item[0];
					info.ip = item[1];
					portStr = item[2];
					// The port field may carry an image port after a dash, e.g. 1100-1101 gives
					// port 1100 and imagePort 1101; without a dash imagePort is not set here.
					portItem = portStr.split("-");
					info.port = Integer.parseInt(portItem[0]);
					if (portItem.length > 1) {
						info.imagePort = Integer.parseInt(portItem[1]);
					}
					info.user = item[3];
					info.password = item[4];
					connectInfo.add(info);
				}
				line = br.readLine();
			}
		} catch (Exception ex) {
			System.out.println("Exception "+ex);
		} finally {
			try {
				br.close();
			} catch (Exception ex) {
			System.out.println("Exception "+ex);
			}
		}
	}
	
	/**
	 * Writes every entry of connectInfo in the format readCfgFile parses, each line ended by CRLF,
	 * overwriting the previous file. Text fields go through cfgField so commas inside them survive
	 * the round trip.
	 */
	public static void writeCfgFile() {
		String homePath = System.getProperty("user.home");
        homePath += "/remote825";
        File fileDir = new File(homePath);
	    try {
			fileDir.mkdir();
		} catch (Exception ex) {
			System.out.println("mkdir exception "+ex);
		}
        String cfgFile = homePath + "/remote825.cfg";
	    BufferedWriter bw = null;
	    try {
	    	bw = new BufferedWriter(new FileWriter(cfgFile));
	    	String line;
			for (int n = 0; n < connectInfo.size(); n++) {
				line = cfgField(connectInfo.get(n).name) + "," 
						+ cfgField(connectInfo.get(n).ip) + ",";
				// An imagePort of 0 is written as the bare port, which readCfgFile reads back
				// without a dash; otherwise it is written as port-imagePort, e.g. 1100-1101.
				if (connectInfo.get(n).imagePort == 0) {
					line += connectInfo.get(n).port;
				} else {
					line += connectInfo.get(n).port + "-" + connectInfo.get(n).imagePort;
				}
				line += "," + cfgField(connectInfo.get(n).user) + "," +
						cfgField(connectInfo.get(n).password) + "\r\n";
				bw.write(line);
			}
		} catch (Exception ex) {
			System.out.println("Exception "+ex);
		} finally {
			try {
				bw.close();
			} catch (Exception ex) {
			System.out.println("Exception "+ex);
			}
		}
	}
	
	// a field that holds a comma, or starts with a quote, is written in quotes with its quotes doubled
	private static String cfgField(String field) {
		// Example: a,b becomes "a,b" and "x becomes """x". A quote that is not at the start is
		// left bare, since splitCfgLine keeps a mid-field quote as plain text.
		if (field.indexOf(',') < 0 && !field.startsWith("\"")) {
			return field;
		}
		return "\"" + field.replace("\"", "\"\"") + "\"";
	}

	// splits a line of remote825.cfg at the commas that are not inside a quoted field
	private static String[] splitCfgLine(String line) {
		Vector<String> items = new Vector<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			// Inside a quoted field a doubled quote stands for one quote character, and both are
			// consumed; e.g. "a""b" yields a"b.
			if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
				field.append(c);
				i++;
			} else if (c == '"' && (quoted || field.length() == 0)) {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				items.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field has no trailing comma, so it is added after the loop; an empty line would
		// give one empty field.
		items.add(field.toString());
		return items.toArray(new String[0]);
	}

	/**
	 * Prints the component on one page. The Printable reports only page 0, moves drawing to the
	 * page's imageable origin and halves the scale before painting, so a 655-pixel-wide panel
	 * takes about 327 units of width. Printing runs only if the user confirms the print dialog,
	 * and a PrinterException is shown in a message box.
	 */
	public void printComponent(final Component component) {
		PrinterJob pj = PrinterJob.getPrinterJob();
		pj.setJobName("Remote 825");
		pj.setPrintable (new Printable() {
			public int print(Graphics pg, PageFormat pf, int pageNum) {
				if (pageNum > 0) {
					return Printable.NO_SUCH_PAGE;
				}
				Graphics2D g2 = (Graphics2D) pg;
            	g2.translate(pf.getImageableX(), pf.getImageableY());
            	g2.scale(.5, .5);
            	component.paint(g2);
            	return Printable.PAGE_EXISTS;
			}
		});
		
		boolean ok = pj.printDialog();
		if (!ok) {
			return;
		}
		try {
			pj.print();
		} catch (PrinterException ex) {
	         JOptionPane.showMessageDialog(null, "Printer Exception "+ex.toString(),
								            "Print", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Builds the menu bar. The Connections menu is filled by updateMenu, and the Options radio
	 * items and connection items route through actionPerformed by their action commands.
	 */
	public void createMenu() {  
		JMenuBar mb = new JMenuBar();

    	JMenu file = new JMenu("File");
    	file.setMnemonic(KeyEvent.VK_F);

    	JMenuItem filePrint = new JMenuItem("Print");
    	filePrint.setMnemonic(KeyEvent.VK_P);
    	filePrint.setToolTipText("Print");
    	filePrint.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
    			printComponent(emulatorPanel);
    		}
    	});
    	file.add(filePrint);

    	JMenuItem fileExit = new JMenuItem("Exit");
    	fileExit.setMnemonic(KeyEvent.VK_E);
    	fileExit.setToolTipText("Exit Application");
    	fileExit.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
    			System.exit(0);
    		}
    	});
    	file.add(fileExit);
    	mb.add(file);

    	JMenu edit = new JMenu("Edit");
    	JMenuItem editCopy = new JMenuItem("Copy");
    	editCopy.setMnemonic(KeyEvent.VK_C);
    	editCopy.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
    	        JOptionPane.showMessageDialog(null, "Remote825App\r\nCopy", "Copy", JOptionPane.INFORMATION_MESSAGE);
    	        // Copies the panel's image field to the system clipboard through ImageSelection,
    	        // after a message box is closed.
    	        Image image = emulatorPanel.image;
    	        ImageSelection imgSel = new ImageSelection(image);
    	        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    		}
    	});
    	edit.add(editCopy);
    	mb.add(edit);

    	connections = new JMenu("Connections");
    	mb.add(connections);

    	JMenu options = new JMenu("Options");
		// a group of radio button menu items
		ButtonGroup group = new ButtonGroup();
		// The group keeps exactly one of Color and Black/White selected, with Color selected at
		// start.
		optionsColor = new JRadioButtonMenuItem("Color", true);
		optionsColor.setActionCommand("color");
		optionsColor.addActionListener(this);
		group.add(optionsColor);
		options.add(optionsColor);
		optionsBW = new JRadioButtonMenuItem("Black/White");
		optionsBW.setActionCommand("bw");
		optionsBW.addActionListener(this);
		group.add(optionsBW);
		options.add(optionsBW);
    	mb.add(options);

    	JMenu help = new JMenu("Help");
    	JMenuItem helpAbout = new JMenuItem("About");
    	helpAbout.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent event) {
    			JOptionPane.showMessageDialog(null, strAppName + "\r\n" +
                strVersion + "\r\n" +
                strCopyright, "About", JOptionPane.INFORMATION_MESSAGE);
    		}
    	});
    	help.add(helpAbout);
    	mb.add(help);

    	updateMenu();
        frame.setJMenuBar(mb);
    }

    /**
     * Rebuilds the Connections menu from connectInfo, so it must be called again whenever the list
     * changes. Each entry gets the command "connect n", with n its index in connectInfo, placed
     * between the Manage item and the Disconnect item.
     */
    public void updateMenu() {
    	connections.removeAll();
    	
    	JMenuItem manage = new JMenuItem("Manage...");
		manage.setActionCommand("manage");
		manage.addActionListener(this);
		connections.add(manage);

    	connections.addSeparator();

    	for (int n = 0; n < connectInfo.size(); n++) {
    		JMenuItem newItem = new JMenuItem(connectInfo.get(n).name);
    		newItem.setActionCommand("connect " + n);
    		newItem.addActionListener(this);
    		connections.add(newItem);
    	}

    	connections.addSeparator();
    	
    	JMenuItem newItem = new JMenuItem("Disconnect");
    	newItem.setActionCommand("disconnect");
    	newItem.addActionListener(this);
    	connections.add(newItem);
    }
    
 	/**
 	 * Order matters: connectInfo must exist before readCfgFile, the menu is built from the loaded
 	 * list, and emulatorPanel.init runs only after createGUI has created the panel and the frame
 	 * is visible.
 	 */
 	public static void main(String[] args) {
		connectInfo = new Vector<ConnectInfo>();
		frame = new Remote825App();
		readCfgFile();
		frame.createMenu();
		frame.setPreferredSize(new Dimension(655, 560));
		frame.pack();
		frame.setTitle(strAppName);
		frame.createGUI();
		frame.setVisible(true);
		frame.emulatorPanel.init();
    }
    
    public String getID() {
		return "203.0.113.8";
	}

	/**
	 * Stacks the emulator panel above a status label; the panel gets a reference back to this
	 * frame through its app field.
	 */
	private void createGUI() {
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		Container window = getContentPane();
		window.setLayout(new BoxLayout(window, BoxLayout.Y_AXIS));
		
		emulatorPanel = new DspApplet();
		emulatorPanel.setPreferredSize(new Dimension(655, 560));
		emulatorPanel.setBackground(Color.white);
		emulatorPanel.setFocusable(true);
		emulatorPanel.app = this;
		window.add(emulatorPanel);
		status = new JLabel("Status");
		window.add(status);
	}
 
	public void stateChanged(ChangeEvent e) {
	}

	/**
	 * Dispatches on the action commands set in createMenu and updateMenu.
	 */
	public void actionPerformed(ActionEvent e) {
		System.out.println("item ["+ e.getActionCommand() +"]");
		
		if (e.getActionCommand().equals("manage")) {
			ConnectPanel panel = new ConnectPanel();
            panel.init();
			// With an empty options array the dialog shows no buttons and returns when closed. The
			// panel's controls are read afterwards, and the file is rewritten only when the panel
			// reports a change.
			JOptionPane.showOptionDialog(null, panel, "Manage Connections", JOptionPane.YES_NO_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, new Object[]{ }, null);
			panel.readControls();
			if (panel.chg) {
				writeCfgFile();
				updateMenu();
			}
		} else if (
				(e.getActionCommand().length() > 7) &&
				(e.getActionCommand().substring(0, 7).equals("connect")))
		{
			int item = Integer.parseInt(e.getActionCommand().substring(8));
			setTitle(strAppName +" - " + connectInfo.get(item).name);
			emulatorPanel.info = connectInfo.get(item);
			emulatorPanel.start();
		} else if (e.getActionCommand().equals("disconnect")) {
			setTitle(strAppName);
			emulatorPanel.stop();
		} else if (e.getActionCommand().equals("color")) {
			System.out.println("color");
			// Color sets nColorMode to 1 and Black/White sets it to 0; the value is only stored on
			// the panel here.
			emulatorPanel.nColorMode = 1;
		} else if (e.getActionCommand().equals("bw")) {
			System.out.println("bw");
			emulatorPanel.nColorMode = 0;
		}	
	}
}
