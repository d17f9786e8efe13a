/*
 * A Swing panel that edits the shared Remote825App.connectInfo list. It shows the entry names in a
 * list on the left, the selected entry's fields on the right, and Add and Delete buttons below.
 * Edits reach the entry only when readControls runs, which changeSelection does before it switches
 * to another entry; chg records that anything changed. init must be called first: it builds the
 * components and shows entry 0. The port field shows "port" or "port-imagePort".
 */
package com.tallavo;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ConnectPanel extends JPanel implements ListSelectionListener, ActionListener {
	private JList<String> list;
	private DefaultListModel<String> data;
	private JTextField nameInput;
	private JTextField ipInput;
	private JTextField portInput;
	private JTextField userInput;
	private JPasswordField passwordInput;
	private JButton add;
	private JButton delete;
	/**
	 * Index into both the list model and connectInfo; the two lists are kept in the same order so
	 * one index fits both.
	 */
	private int selectedItem;
	/**
	 * Set by any edit, add or delete; only init clears it.
	 */
	public boolean chg;
	
	private static final long serialVersionUID = 2051314576299933629L;

	public void init() {
		selectedItem = 0;
		chg = false;
		
		setLayout(new GridBagLayout());
		final GridBagConstraints c = new GridBagConstraints();

		// The List
        data = new DefaultListModel<String>();
        list = new JList<String>(data);
        list.setSize(50, 200);

        list.addListSelectionListener(this);
        list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        list.setLayoutOrientation(JList.VERTICAL);
        
        // Fills the model in connectInfo order so that list indexes equal connectInfo indexes.
        for(int n = 0; n < Remote825App.connectInfo.size(); n++)
            data.addElement(Remote825App.connectInfo.get(n).name);
        
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 0.0;
        c.gridx = 0;
        c.gridy = 0;
        // The list spans rows 0 to 8 beside the label and field pairs, which take rows 0 to 4.
        c.gridheight = 9;
        c.insets.right = 10;
        add(list, c);
	      
		// name
		JLabel name = new JLabel("Name");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;		 
		add(name, c);
		
		nameInput = new JFormattedTextField();
		nameInput.setColumns(20);
		// Each field gets a JTextFieldLimit document built with the same number as its column
		// count.
		nameInput.setDocument(new JTextFieldLimit(20));

		nameInput.setSize(50,20);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;		 
		add(nameInput, c);
		
		// ip
		JLabel ip = new JLabel("IP");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;		 
		add(ip, c);

		ipInput = new JTextField();
		ipInput.setColumns(20);
		ipInput.setDocument(new JTextFieldLimit(20));
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 1;		 
		c.gridwidth = 1;
		c.gridheight = 1;		 
		add(ipInput, c);
		
		// port
		JLabel port = new JLabel("Port");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 2;		 
		add(port, c);
		
		portInput = new JTextField();
		portInput.setColumns(10);
		portInput.setDocument(new JTextFieldLimit(10));
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 2;		 
		add(portInput, c);
		
		// user
		JLabel user = new JLabel("User");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 3;		 
		add(user, c);
		
		userInput = new JTextField();
		userInput.setColumns(15);
		userInput.setDocument(new JTextFieldLimit(15));
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 3;		 
		add(userInput, c);
		
		// password
		JLabel password = new JLabel("Password");
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 4;		 
		add(password, c);
		
		passwordInput = new JPasswordField();
		passwordInput.setColumns(15);
		passwordInput.setDocument(new JTextFieldLimit(15));
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 2;
		c.gridy = 4;		 
		add(passwordInput, c);


		// Add Button
        add = new JButton("Add");
        add.addActionListener(this);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 0;
		c.gridy = 10;		 
		// The buttons sit on row 10, below the span of the list.
		add(add, c);
		
		// Delete Button
        delete = new JButton("Delete");
        delete.addActionListener(this);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.0;
		c.gridx = 1;
		c.gridy = 10;		 
		add(delete, c);
		
		// Fills the fields from entry 0; if connectInfo is empty the fields stay blank.
		showSelectedItem();
		   
	}
	
	/**
	 * Does nothing when selectedItem is past the end. Port 1100 with imagePort 0 shows "1100";
	 * with imagePort 1200 it shows "1100-1200".
	 */
	public void showSelectedItem() {
		if(selectedItem < Remote825App.connectInfo.size()) {
			nameInput.setText(Remote825App.connectInfo.get(selectedItem).name);
			ipInput.setText(Remote825App.connectInfo.get(selectedItem).ip);
			if(Remote825App.connectInfo.get(selectedItem).imagePort == 0) {
				portInput.setText("" + Remote825App.connectInfo.get(selectedItem).port); 
			} else {
				portInput.setText(Remote825App.connectInfo.get(selectedItem).port + "-" + Remote825App.connectInfo.get(selectedItem).imagePort);
			}
			userInput.setText(Remote825App.connectInfo.get(selectedItem).user);
			passwordInput.setText(Remote825App.connectInfo.get(selectedItem).password);
		}	
	}

	/**
	 * Compares each field with the selected entry and writes back only the fields that differ,
	 * setting chg. selectedItem must be a valid index. A changed name is also copied into the list
	 * model.
	 */
	public void readControls() {
		if(!nameInput.getText().equals(Remote825App.connectInfo.get(selectedItem).name)) {
			chg = true;
			System.out.println("chg " + Remote825App.connectInfo.get(selectedItem).name + " -> " + nameInput.getText());
			Remote825App.connectInfo.get(selectedItem).name = nameInput.getText();
			data.setElementAt(nameInput.getText(), selectedItem);			
		}
		if(!ipInput.getText().equals(Remote825App.connectInfo.get(selectedItem).ip)) {
			chg = true;
			System.out.println("chg " + Remote825App.connectInfo.get(selectedItem).ip + " -> " + ipInput.getText());
			Remote825App.connectInfo.get(selectedItem).ip = ipInput.getText();
		}
		
		Integer port = Remote825App.connectInfo.get(selectedItem).port;
		Integer imagePort = Remote825App.connectInfo.get(selectedItem).imagePort;
		String portStr;
		// Rebuilds the text that showSelectedItem would show, so unchanged text is not parsed
		// again.
		if(imagePort == 0) {
			portStr = port.toString(); 
		} else {
			portStr = port.toString() + "-" + imagePort.toString();			
		}
		if(!portInput.getText().equals(portStr)) {
			chg = true;
			System.out.println("chg " + Remote825App.connectInfo.get(selectedItem).port + ":"
					+  Remote825App.connectInfo.get(selectedItem).imagePort +  " -> " + portInput.getText());
			// "1100-1200" sets port 1100 and imagePort 1200, and "1100" sets imagePort 0. Text
			// such as "abc" or "" throws NumberFormatException; the ports stay as they were, but
			// chg is still set.
			String [] portItem = portInput.getText().split("-"); 
			try {
				Integer changedPort = Integer.parseInt(portItem[0]);
				Integer changedImagePort;
				if(portItem.length > 1) {
				  changedImagePort = Integer.parseInt(portItem[1]);			
				} else {
					changedImagePort = 0;
				}
				
				System.out.println("setting port " + changedPort + " imagePort " + changedImagePort);
				Remote825App.connectInfo.get(selectedItem).port = changedPort;
				Remote825App.connectInfo.get(selectedItem).imagePort = changedImagePort;
			} catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
				// not a port: the entry keeps its ports
				System.out.println("port not changed " + ex);
			}
		}
		if(!userInput.getText().equals(Remote825App.connectInfo.get(selectedItem).user)) {
			chg = true;
			System.out.println("chg " + Remote825App.connectInfo.get(selectedItem).user + " -> " + userInput.getText());
			Remote825App.connectInfo.get(selectedItem).user = userInput.getText();
		}
		// The password is compared as a String built from the field's characters.
		String passwd = String.valueOf(passwordInput.getPassword());
		if(!passwd.equals(Remote825App.connectInfo.get(selectedItem).password)) {
			chg = true;
			System.out.println("chg password");
			Remote825App.connectInfo.get(selectedItem).password = passwd;
		}				
		passwd = "";
	}
    
	/**
	 * readControls must run while selectedItem still points at the old entry, so that entry keeps
	 * its edits before the fields are refilled.
	 */
	private void changeSelection(int sel) { 
		System.out.println("ValueChanged " + list.getSelectedIndex());
		readControls();
		selectedItem = sel;
		showSelectedItem();
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		int sel =  list.getSelectedIndex(); 
		// An index of -1 means the selection was cleared; it is ignored.
		if(sel >= 0)
			changeSelection(sel);			
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Appends a default entry to both lists, then changeSelection saves the current edits and
		// shows the new entry. The valueChanged fired by setSelectedIndex then finds the fields
		// equal to the new entry, so nothing more is written.
		if(e.getSource() == add) {
			System.out.println("add");
			ConnectInfo info = new ConnectInfo();
			info.name = "New";
			info.ip = "192.168.1.21";
			info.port = 1100;
			info.imagePort = 0;
			info.user = "ADMIN";
			info.password = "";
			data.addElement(info.name);
			Remote825App.connectInfo.add(info);
			System.out.println("item added size "  + Remote825App.connectInfo.size());
			changeSelection(Remote825App.connectInfo.size() - 1);
			list.setSelectedIndex(selectedItem);
			showSelectedItem();
			chg = true;
		} else if( e.getSource() == delete) {
			System.out.println("delete");
			// At least one entry always remains.
			if(Remote825App.connectInfo.size() > 1) { // must leave at least 1 entry in list
				// The entry is removed without readControls, so unsaved edits to it are discarded.
				// The selection moves back by one, or at index 0 it stays at 0 and shows the entry
				// that followed.
				data.remove(selectedItem);
				Remote825App.connectInfo.remove(selectedItem);
				if(selectedItem > 0)
					selectedItem--;
				showSelectedItem();
				list.setSelectedIndex(selectedItem);
				chg = true;
			}
		}
		
	}
}
