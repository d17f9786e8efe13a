/*
 * Checks the saved connection list and the panel that edits it, both of which work on the static
 * Remote825App.connectInfo vector. listSurvivesRestart writes entries and reads them back, while
 * the panel test drives ConnectPanel's controls and checks the vector after each action. The field
 * helper relies on the panel placing each field straight after its label.
 */
package com.tallavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

public class ConnectionListTest {
	@Before
	public void emptyHome() throws Exception {
		// A new temporary home for each test means no config file exists yet, and the static list
		// is replaced so that entries from another test cannot carry over.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Remote825App.connectInfo = new Vector<ConnectInfo>();
	}

	static ConnectInfo entry(String name, int port, int imagePort, String password) {
		ConnectInfo info = new ConnectInfo();
		info.name = name;
		info.ip = "127.0.0.1";
		info.port = port;
		info.imagePort = imagePort;
		info.user = "ADMIN";
		info.password = password;
		return info;
	}

	@Test
	public void listSurvivesRestart() {
		// With no config file, the read leaves a single default entry, Site 1.
		Remote825App.readCfgFile();
		assertEquals(1, Remote825App.connectInfo.size());
		assertEquals("Site 1", Remote825App.connectInfo.get(0).name);

		Remote825App.connectInfo.add(entry("Images", 11100, 1808, "secret"));
		Remote825App.connectInfo.add(entry("No password", 11101, 0, ""));
		// A name holding a comma and a password holding quotes and a comma check that the file
		// keeps the fields apart; both must come back unchanged.
		Remote825App.connectInfo.add(entry("Dock, North", 11103, 0, "\"pa,ss\""));
		Remote825App.connectInfo.add(entry("After", 11102, 0, "pw"));
		Remote825App.writeCfgFile();
		Remote825App.readCfgFile();

		// Entries read back in the order they were added, not in port order: After, on port 11102,
		// stays behind Dock on 11103.
		assertEquals(5, Remote825App.connectInfo.size());
		String[] expected = { "Site 1,192.168.1.21,1100,0,ADMIN,PASSWORD", "Images,127.0.0.1,11100,1808,ADMIN,secret",
				"No password,127.0.0.1,11101,0,ADMIN,", "Dock, North,127.0.0.1,11103,0,ADMIN,\"pa,ss\"", "After,127.0.0.1,11102,0,ADMIN,pw" };
		for (int n = 0; n < expected.length; n++) {
			ConnectInfo info = Remote825App.connectInfo.get(n);
			assertEquals(expected[n], info.name + "," + info.ip + "," + info.port + "," + info.imagePort + "," + info.user + "," + info.password);
		}
	}

	@Test
	public void manageEditsAddsAndDeletesEntries() throws Exception {
		Remote825App.connectInfo.add(entry("First", 1000, 0, "pw"));
		Remote825App.connectInfo.add(entry("Second", 1001, 0, "pw"));
		ConnectPanel panel = new ConnectPanel();
		panel.init();

		// One Port field carries both ports: "1100-8080" becomes port 1100 and image port 8080
		// once readControls copies the form into the selected entry.
		field(panel, "Port").setText("1100-8080");
		panel.readControls();
		assertTrue(panel.chg);
		assertEquals(1100, Remote825App.connectInfo.get(0).port);
		assertEquals(8080, Remote825App.connectInfo.get(0).imagePort);

		// a port that is not a number leaves the entry's ports, and the form follows the list
		field(panel, "Port").setText("11OO");
		field(panel, "User").setText("OPERATOR");
		((JList<?>) panel.getComponent(0)).setSelectedIndex(1);
		assertEquals(1100, Remote825App.connectInfo.get(0).port);
		assertEquals("OPERATOR", Remote825App.connectInfo.get(0).user);
		assertEquals("Second", field(panel, "Name").getText());

		button(panel, "Add").doClick();
		assertEquals(3, Remote825App.connectInfo.size());
		assertEquals("New", Remote825App.connectInfo.get(2).name);
		assertEquals("New", ((JList<?>) panel.getComponent(0)).getModel().getElementAt(2));
		assertEquals("New", field(panel, "Name").getText());

		// Delete removes the selected entry, here the added one, so Second stays at index 1.
		button(panel, "Delete").doClick();
		assertEquals(2, Remote825App.connectInfo.size());
		assertEquals("Second", Remote825App.connectInfo.get(1).name);
		// Two more deletes take the list from two entries to one: the last entry is kept.
		button(panel, "Delete").doClick();
		button(panel, "Delete").doClick();
		assertEquals(1, Remote825App.connectInfo.size());

		JTextField name = field(panel, "Name");
		name.setText("");
		// Inserting 25 letters one at a time stops at 20, so the Name field holds a to t.
		for (char c : "abcdefghijklmnopqrstuvwxy".toCharArray()) {
			name.getDocument().insertString(name.getDocument().getLength(), String.valueOf(c), null);
		}
		assertEquals("abcdefghijklmnopqrst", name.getText());
	}

	// the text field placed after the label
	static JTextField field(ConnectPanel panel, String label) {
		Component[] components = panel.getComponents();
		for (int n = 0; n < components.length - 1; n++) {
			if (components[n] instanceof JLabel && label.equals(((JLabel) components[n]).getText())) {
				return (JTextField) components[n + 1];
			}
		}
		throw new AssertionError("no field " + label);
	}

	static JButton button(ConnectPanel panel, String text) {
		for (Component c : panel.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
		}
		throw new AssertionError("no button " + text);
	}
}
