/*
 * Drives the running application through its device session. The test's loopback socket takes the
 * program's connection and sends framed commands, and a loopback HTTP server hands out font and
 * bitmap files by request path. start writes a config whose entry names both ports and launches
 * the app once, so home, the socket, the panel and the served map are shared by every test. Before
 * each test, connect runs the menu command connect 0, accepts the connection and answers the
 * login; after each test, disconnect waits for the program to close it. Results are read from the
 * panel's image pixels, polling with waitFor because drawing follows the commands only after a
 * delay.
 */
package com.tallavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// plays the indicator: the program connects to this test's socket and web server
public class DspAppletSessionTest {
	static File home;
	static ServerSocket indicator;
	static DspApplet panel;
	static Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
	static Set<String> cut = ConcurrentHashMap.newKeySet(); // paths whose next answer breaks off half way
	Socket session;

	@BeforeClass
	public static void start() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// Port 0 takes any free port, which the config line below then names.
		indicator = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The test resource font is served under the name web825.fnt, which the fresh home has no
		// copy of.
		served.put("/fnt/web825.fnt", Files.readAllBytes(Paths.get(DspAppletSessionTest.class.getResource("/std825.fnt").toURI())));
		web.createContext("/", ex -> {
			byte[] body = served.get(ex.getRequestURI().getPath());
			// An unknown path gets 404 with a length of -1, meaning no body.
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
			} else if (cut.remove(ex.getRequestURI().getPath())) {
				// A length of 0 selects chunked transfer, so the headers give no size; half the
				// body is written, and the exception stops the handler before close.
				ex.sendResponseHeaders(200, 0);
				ex.getResponseBody().write(body, 0, body.length / 2);
				ex.getResponseBody().flush();
				throw new IOException("cut off");
			} else {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
			ex.close();
		});
		web.start();
		new File(home, "remote825").mkdirs();
		// The entry's port field holds the session port and the web port joined by a dash, the
		// same form the connection panel reads.
		String cfg = "Local,127.0.0.1," + indicator.getLocalPort() + "-" + web.getAddress().getPort() + ",ADMIN,secret\r\n";
		Files.write(new File(home, "remote825/remote825.cfg").toPath(), cfg.getBytes());
		Remote825App.main(new String[0]);
		// The display panel is the first component of the content pane; its image is what the
		// pixel checks read.
		panel = (DspApplet) Remote825App.frame.getContentPane().getComponent(0);
	}

	@Before
	public void connect() throws Exception {
		// The menu command makes the program dial the test socket, and accept blocks until it
		// does.
		menu("connect 0");
		session = indicator.accept();
		// A 10 second read timeout makes receive fail instead of hanging when the program sends
		// nothing.
		session.setSoTimeout(10000);
		// once the login is answered the program's side of the session is set up, and touches reach it
		send("!");
		assertEquals("!ADMIN~secret", receive());
	}

	@After
	public void disconnect() throws Exception {
		menu("disconnect");
		// Reading until -1 waits for the program to close its side, so the next test's accept gets
		// a new connection.
		while (session.getInputStream().read() != -1) {
		}
		session.close();
		// The result is not asserted here; if the status never changes, the wait simply ends after
		// 10 seconds.
		waitFor(() -> "Session ended".equals(Remote825App.frame.status.getText()));
	}

	@Test
	public void loginIsAnsweredAndBoxesDrawAndClear() throws Exception {
		send("!");
		assertEquals("!ADMIN~secret", receive());
		// T sets the text colour and F fills an area with it, so 20,20 turns red; B then C clears
		// the screen to the blue background.
		send("T0,255,0,0", "F10,10,50,50,0");
		assertTrue(waitFor(() -> rgb(20, 20) == 0xFF0000));
		send("B0,0,0,255", "C");
		assertTrue(waitFor(() -> rgb(20, 20) == 0x0000FF));
	}

	@Test
	public void stringIsDrawnWithFont0() throws Exception {
		// S draws the string W with font 0 at 100,100; inkIn looks for yellow anywhere in the 8 by
		// 16 cell starting there.
		send("T0,255,255,0", "B0,0,0,0", "C", "S0,100,100,0,W");
		assertTrue(waitFor(() -> inkIn(100, 100, 0xFFFF00)));
	}

	@Test
	public void sessionMessageReachesStatusLine() throws Exception {
		// A font file that exists nowhere makes the program report the load result on the status
		// line.
		send("R5,\"nofont.fnt\"");
		assertTrue(waitFor(() -> Remote825App.frame.status.getText().startsWith("loadfont [nofont.fnt] result: ")));
	}

	@Test
	public void fontFromWebServerIsLoadedAndKept() throws Exception {
		// Slot 5 gets web825.fnt from the web server; the file must then sit in the home fonts
		// folder, and loading the same name into slot 12 must draw as well.
		send("T0,0,255,0", "B0,0,0,0", "C", "R5,\"web825.fnt\"", "S5,200,200,0,W");
		assertTrue(waitFor(() -> inkIn(200, 200, 0x00FF00)));
		assertTrue(new File(home, "remote825/fonts/web825.fnt").isFile());
		send("R12,\"web825.fnt\"", "S12,300,200,0,W");
		assertTrue(waitFor(() -> inkIn(300, 200, 0x00FF00)));
	}

	@Test
	public void cutDownloadsAreNotKeptAndAreFetchedAgain() throws Exception {
		// Both files break off half way on their first fetch, through slot 7 and bitmap 50.
		// Loading them again as slot 8 and bitmap 51 must still draw: green text at 200,200 and
		// the all-blue 4 by 1 bitmap at 300,100.
		served.put("/fnt/cut825.fnt", served.get("/fnt/web825.fnt"));
		served.put("/img/cut.bmp", bmp(4, new int[] { 0xFF00FF, 0x0000FF }, new byte[] { 1, 1, 1, 1 }));
		cut.add("/fnt/cut825.fnt");
		cut.add("/img/cut.bmp");
		send("T0,0,255,0", "B0,0,0,0", "C", "R7,\"cut825.fnt\"", "o00000050,255,0,255,0,/mnt/nand/images/cut.bmp");
		send("R8,\"cut825.fnt\"", "S8,200,200,0,W", "o00000051,255,0,255,0,/mnt/nand/images/cut.bmp", "b00000051,300,100");
		assertTrue(waitFor(() -> inkIn(200, 200, 0x00FF00) && rgb(300, 100) == 0x0000FF));
	}

	@Test
	public void missingBitmapIsRequestedThenDrawnWithTransparency() throws Exception {
		// 4x2: palette 0 magenta (the transparent colour), 1 blue
		image("test.bmp", bmp(4, new int[] { 0xFF00FF, 0x0000FF }, new byte[] { 1, 0, 1, 0 }, new byte[] { 0, 1, 0, 1 }));

		// Bitmap 2A is drawn before it is defined, so the program asks for it with B and the id.
		send("B0,0,0,0", "C", "b0000002A,200,100");
		assertEquals("B0000002A,", receive());
		// The o command defines 2A with magenta as its transparent colour, and the file written
		// above is used, so the waiting draw at 200,100 happens. Rows go bottom first: the top row
		// 0,1 gives black then blue at y 100, and the bottom row 1,0 gives blue then black at y
		// 101.
		send("o0000002A,255,0,255,0,/mnt/nand/images/test.bmp");
		assertTrue(waitFor(() -> rgb(201, 100) == 0x0000FF));
		assertEquals(0x000000, rgb(200, 100));
		assertEquals(0x0000FF, rgb(200, 101));
		assertEquals(0x000000, rgb(201, 101));
	}

	@Test
	public void bitmapsOfOddWidthOrReloadedWithALargerPaletteDraw() throws Exception {
		// 3 wide, so each row of the file is padded to 4 bytes
		image("odd.bmp", bmp(3, new int[] { 0xFF00FF, 0x0000FF, 0x00FF00 }, new byte[] { 2, 1, 2 }, new byte[] { 1, 2, 1 }));
		// Width 3 pads each row to 4 bytes. The bottom row 2,1,2 puts green, blue, green at y 101,
		// and the top row 1,2,1 puts blue, green, blue at y 100.
		send("B0,0,0,0", "C", "o00000041,255,0,255,0,/mnt/nand/images/odd.bmp", "b00000041,400,100");
		assertTrue(waitFor(() -> rgb(401, 101) == 0x0000FF));
		assertEquals(0x0000FF, rgb(400, 100));
		assertEquals(0x00FF00, rgb(401, 100));
		assertEquals(0x00FF00, rgb(402, 101));

		image("two.bmp", bmp(4, new int[] { 0xFF00FF, 0x0000FF }, new byte[] { 1, 1, 1, 1 }));
		int[] palette = new int[256];
		palette[0] = 0xFF00FF;
		palette[255] = 0x00FF00;
		image("many.bmp", bmp(4, palette, new byte[] { (byte) 255, (byte) 255, (byte) 255, (byte) 255 }));
		// Id 40 first holds a 2-colour bitmap drawn blue, then is redefined from a 256-colour file
		// whose index 255 is green; the redraw must show the new bitmap.
		send("B0,0,0,0", "C", "o00000040,255,0,255,0,/mnt/nand/images/two.bmp", "b00000040,300,100");
		assertTrue(waitFor(() -> rgb(300, 100) == 0x0000FF));
		send("o00000040,255,0,255,0,/mnt/nand/images/many.bmp", "b00000040,300,100");
		assertTrue(waitFor(() -> rgb(300, 100) == 0x00FF00));
	}

	@Test
	public void touchesAndKeysAreSent() throws Exception {
		long now = System.currentTimeMillis();
		// A press sends D and a release sends M with the panel coordinates; a key press sends P
		// with the key code, 65 for A, and a typed key sends K with the character, 97 for a.
		dispatch(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 120, 200, 1, false, MouseEvent.BUTTON1));
		assertEquals("D120,200", receive());
		dispatch(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, now, 0, 120, 200, 1, false, MouseEvent.BUTTON1));
		assertEquals("M120,200", receive());
		dispatch(new KeyEvent(panel, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_A, 'a'));
		assertEquals("P65", receive());
		dispatch(new KeyEvent(panel, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, 'a'));
		assertEquals("K97", receive());
		// a click below the screen's right end toggles the colour mode
		dispatch(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, now, 0, 600, 500, 1, false, MouseEvent.BUTTON1));
		assertEquals("K27", receive());
		assertEquals(0, panel.nColorMode);
		// Colour mode is put back because the panel is shared with later tests.
		menu("color");
	}

	@Test
	public void blackWhiteModeMapsTextColours() throws Exception {
		// In black and white mode, text colour 0,0,0 fills white and 255,0,0 fills black; the
		// finally block restores colour mode for the shared panel.
		menu("bw");
		try {
			send("T0,0,0,0", "F10,10,50,50,0");
			assertTrue(waitFor(() -> rgb(20, 20) == 0xFFFFFF));
			send("T0,255,0,0", "F10,10,50,50,0");
			assertTrue(waitFor(() -> rgb(20, 20) == 0x000000));
		} finally {
			menu("color");
		}
	}

	@Test
	public void disconnectEndsTheSession() throws Exception {
		menu("disconnect");
		// The menu command alone closes the program's side, seen here as end of stream.
		assertEquals(-1, session.getInputStream().read());
		assertTrue(waitFor(() -> "Session ended".equals(Remote825App.frame.status.getText())));
	}

	@Test
	public void sessionReconnectsWhenTheIndicatorClosesOrResetsIt() throws Exception {
		// Accept gets a timeout so that a program which never reconnects fails the test. A linger
		// of 0 makes close reset the connection, and the second accepted connection is closed
		// normally; the program must dial again after each and send its login on the third.
		indicator.setSoTimeout(10000);
		session.setSoLinger(true, 0);
		session.close();
		session = indicator.accept();
		session.close();
		session = indicator.accept();
		session.setSoTimeout(10000);
		send("!");
		assertEquals("!ADMIN~secret", receive());
		// a paint shows the message of the closed connection, so that it does not take the place of "Session ended" later
		SwingUtilities.invokeAndWait(() -> panel.paintImmediately(panel.getVisibleRect()));
	}

	void send(String... commands) throws Exception {
		// Each command goes out framed by STX (2) and ETX (3) in the platform's default charset,
		// with one flush after the batch.
		OutputStream out = session.getOutputStream();
		for (String command : commands) {
			out.write(2);
			out.write(command.getBytes());
			out.write(3);
		}
		out.flush();
	}

	// one CR-terminated message from the program
	String receive() throws Exception {
		InputStream in = session.getInputStream();
		StringBuilder msg = new StringBuilder();
		// The CR ends the message and is left out of the returned text; end of stream fails the
		// test.
		for (int c = in.read(); c != '\r'; c = in.read()) {
			assertTrue("session closed", c != -1);
			msg.append((char) c);
		}
		return msg.toString();
	}

	// an 8-bit BMP with the given palette (0xRRGGBB) and rows of palette indexes, the bottom row first
	static byte[] bmp(int width, int[] palette, byte[]... rows) {
		// Rows are padded to a multiple of 4 bytes, so width 3 gives a stride of 4. bits is the
		// pixel data offset, 54 header bytes plus 4 per palette entry, so a 2-colour palette gives
		// 62.
		int stride = (width + 3) & ~3;
		int bits = 54 + palette.length * 4;
		ByteBuffer bmp = ByteBuffer.allocate(bits + stride * rows.length).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(bits);
		// This is the 40-byte info header. A positive height equal to the row count makes the rows
		// bottom first, followed by 1 plane, 8 bits per pixel, no compression, the pixel data
		// size, zero resolution and the palette length as colours used.
		bmp.putInt(40).putInt(width).putInt(rows.length).putShort((short) 1).putShort((short) 8).putInt(0).putInt(stride * rows.length).putInt(0).putInt(0).putInt(palette.length).putInt(0);
		for (int rgb : palette) {
			// Writing 0xRRGGBB little-endian yields the bytes blue, green, red, 0, the order a BMP
			// palette entry takes.
			bmp.putInt(rgb);
		}
		for (byte[] row : rows) {
			// Padding bytes stay zero from allocate; the position just skips over them.
			bmp.put(row).position(bmp.position() + stride - width);
		}
		return bmp.array();
	}

	static void image(String name, byte[] bmp) throws Exception {
		new File(home, "remote825/images").mkdirs();
		Files.write(new File(home, "remote825/images/" + name).toPath(), bmp);
	}

	static int rgb(int x, int y) {
		// The alpha byte is masked off so that pixels compare as 0xRRGGBB.
		return ((BufferedImage) panel.image).getRGB(x, y) & 0xFFFFFF;
	}

	static boolean inkIn(int x, int y, int colour) {
		// The scan covers 8 wide by 16 high from x,y, and any single pixel of the colour counts.
		for (int yy = y; yy < y + 16; yy++) {
			for (int xx = x; xx < x + 8; xx++) {
				if (rgb(xx, yy) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	static void menu(String command) throws Exception {
		JMenuBar bar = Remote825App.frame.getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			for (Component item : menu.getMenuComponents()) {
				if (item instanceof JMenuItem && command.equals(((JMenuItem) item).getActionCommand())) {
					// The click runs on the event thread and the call waits for it, so the menu
					// action's handler has returned before the test goes on.
					SwingUtilities.invokeAndWait(((JMenuItem) item)::doClick);
					return;
				}
			}
		}
		throw new AssertionError("no menu command " + command);
	}

	static void dispatch(java.awt.AWTEvent event) throws Exception {
		// Dispatching on the event thread and waiting keeps the events in order and handled before
		// the test reads the reply.
		SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(event));
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms for up to 10 seconds and returns false on timeout rather than failing,
		// leaving the verdict to the caller.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.call()) {
				return true;
			}
		}
		return false;
	}
}
