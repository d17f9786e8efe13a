/*
 * Starts the application once in a fresh temporary home and checks it from outside. The built-in
 * fonts 0, 30 and 31 must each hold 95 glyph images, and printing W with font 0 onto the panel's
 * drawing target must change a pixel. Edit's first item must put a 640 by 480 image on the system
 * clipboard once its message box is closed.
 */
package com.tallavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class Remote825AppTest {
	static DspApplet panel;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		Remote825App.main(new String[0]);
		panel = (DspApplet) Remote825App.frame.getContentPane().getComponent(0);
	}

	@Test
	public void startLoadsTheBuiltInFontsAndPrintsWithThem() {
		assertTrue(Remote825App.frame.isShowing());
		for (int n : new int[] { 0, 30, 31 }) {
			assertNotNull("font " + n, panel.font[n].fontimage);
			assertEquals("font " + n, 95, panel.font[n].fontimage.length);
		}
		BufferedImage image = (BufferedImage) panel.image;
		// The check needs only that the pixel at 3,8 changes after printing.
		int before = image.getRGB(3, 8);
		panel.font[0].print(panel.draw, "W".getBytes(), 0, 1);
		assertNotEquals(before, image.getRGB(3, 8));
	}

	@Test
	public void copyPutsTheScreenOnTheClipboard() throws Exception {
		JMenu edit = Remote825App.frame.getJMenuBar().getMenu(1);
		final JMenuItem copy = edit.getItem(0);
		// invokeLater rather than invokeAndWait, so the test thread is not held waiting on the
		// click while the box is up.
		SwingUtilities.invokeLater(copy::doClick);
		// Copy first shows a message box: close it as a user would
		JDialog box = null;
		for (long end = System.currentTimeMillis() + 10000; box == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && "Copy".equals(((JDialog) w).getTitle())) {
					box = (JDialog) w;
				}
			}
		}
		assertNotNull(box);
		final JDialog shown = box;
		SwingUtilities.invokeAndWait(shown::dispose);
		// An empty task on the event thread runs only after everything queued before it, so the
		// copy's remaining work is done before the clipboard is read.
		SwingUtilities.invokeAndWait(() -> { });
		Image copied = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(640, copied.getWidth(null));
		assertEquals(480, copied.getHeight(null));
	}
}
