/*
 * Mirrors a remote 640x480 display in a Swing panel and sends the user's input back over the same
 * link. A background thread opens a TCP connection and splits the incoming bytes into
 * STX/ETX-framed ASCII commands. It parses each command's comma-separated fields and draws on an
 * offscreen image, which the panel then paints. Mouse and key events travel the other way as short
 * CR-terminated text messages on the shared output stream. init must run before start, because run
 * draws with the image, graphics, draw and font objects that init creates, and info and app must
 * be set before the thread starts.
 */
package com.tallavo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import javax.swing.JPanel;

public class DspApplet extends JPanel implements Runnable, MouseListener, KeyListener
{
	private static final long serialVersionUID = 3115901807635890143L;
	public final char CHR_STX      =2;    // Start of message
	public final char CHR_ETX      =3;    // End of message

	/**
	 * Command letters are matched against the first body byte, w[0], in the switch inside run.
	 */
	public final char GRAPHIC_CMD_PRINT       = 'P';
	public final char GRAPHIC_CMD_CLEAR       = 'C';
	public final char GRAPHIC_CMD_LOCATE      = 'L';
	public final char GRAPHIC_CMD_SETCURCOLOR = 'T';
	public final char GRAPHIC_CMD_SETBKCOLOR  = 'B';
	public final char GRAPHIC_CMD_CLEARLINES  = 'I';
	public final char GRAPHIC_CMD_DRAWLINE    = 'D';
	public final char GRAPHIC_CMD_DRAWBOX     = 'X';
	public final char GRAPHIC_CMD_FILLBOX     = 'F';
	public final char GRAPHIC_CMD_PLOT        = 'O';
	public final char GRAPHIC_CMD_CLEARPIXEL  = 'E';
	public final char GRAPHIC_CMD_READFONT	  = 'R';
	public final char GRAPHIC_CMD_DISPLAYFONTSTR = 'Y';
	public final char GRAPHIC_CMD_DISPLAYSTR  = 'S';
	public final char GRAPHIC_CMD_IDLE        = 'Z';
	public final char GRAPHIC_CMD_FONTLIST    = '#';
	public final char GRAPHIC_CMD_LOAD_BITMAP = 'o'; // addr (hexadecimal),blue,green,red,alpha,path
														   // Load bitmap path to addr with the given transparent color
	public final char GRAPHIC_CMD_DRAW_BITMAP = 'b'; // addr (hexadecimal),x,y
														   // Draw bitmap addressed at x, y.
	public final char GRAPHIC_CMD_LOGIN       = '!'; // username~password
	public final char SIM_ZERO     		='A';  // Simulator, Zero message
	public final char SIM_DIO      		='*';  // Simulator, DIO message
	public final char SIM_DAC      		='+';  // Simulator, DAC message

   public  Remote825App app;
   int	   colmin = 65535;
   int	   colmax = 0;
   /**
    * Counts loop passes without a pending redraw before the screen is cleared with "Timeout"; 0
    * disables the check.
    */
   int	 timeout;
   /**
    * Built in run as user~password and sent when the remote side issues the login command.
    */
   String login;
   /**
    * Text shown in the status bar by update; prvmsg holds the last message already shown.
    */
   String message;
   String prvmsg;
   /**
    * Checked by both the reconnect loop and the read loop in run; cleared by stop and by start to
    * end a session.
    */
   boolean	 keepRunning;
   /**
    * Framing state: rcv_idle (0) discards bytes until STX, rcv_cmd (1) collects bytes into w until
    * ETX.
    */
   int rcv_mode;
   int rcv_idle = 0;
   int rcv_cmd = 1;
   /**
    * Last mouse position in 640x480 device coordinates, that is, panel pixels multiplied by the
    * divide factors.
    */
   int xpos = -1;
   int ypos = -1;
   /**
    * Number of loop passes a pending redraw waits before repaint, so a burst of drawing commands
    * causes one repaint.
    */
   private final int redraw_cnt_to = 5;
   /**
    * Shared by the reader thread and the event handlers; null until the first connection, so every
    * writer checks it.
    */
   DataOutputStream output;
   Image	 image;
   Graphics  graphics;
   Draw825	 draw;
   /**
    * Font slots 0..31: 0, 30 and 31 come from the jar in init, and 1..29 come from READFONT or are
    * loaded lazily from fontname.
    */
   Font825[] font;
   String[]  fontname;
   /**
    * Scale between device coordinates and panel pixels: drawing commands divide by these and mouse
    * handlers multiply.
    */
   int xDivide = 1;
   int yDivide = 1;
   /**
    * 1 passes colours through as sent; 0 maps them to black-or-white, and clicking the lower-right
    * area toggles it.
    */
   int nColorMode = 1;
   int nPrevColorMode = -1;
   
   public ConnectInfo info;
   
   @Override
   public void update (Graphics g)
   {
	   // Offset by 2 so the image sits inside the two-pixel frame drawn in paint.
	   g.drawImage (image,2,2,this);
	   // Compares references, so any newly assigned message object updates the status text, even
	   // when its text is unchanged.
	   if (message != prvmsg)
	   {
		   app.status.setText(message);
		   prvmsg = message;
	   }
   }
 
   @Override
   public void paint (Graphics g) {
	  // Any exception thrown while painting is discarded here.
	  try {
		  update(g);
		  if (xDivide == 1 && yDivide == 1)
		  {
		      // Two nested outlines frame the image drawn at (2,2); they are drawn only when no
		      // scaling is active.
		      g.drawRect(0,0,640+2,480+2);
		      g.drawRect(1,1,640,480);
		  }
      } catch (Exception e) {}
   }

   public void init ()
   {
	 // Combined with the roughly 10 ms sleep per pass in run, this sets how many idle passes pass
	 // before the timeout clear.
	 timeout   = 500;
	 message   = "";
	 // Records the current setup step so that a failure message names the step that threw.
	 String here = "";
     try
     {
       here = "createImage";
       image  = createImage(640, 480);
       here = "getGraphics";
       graphics = image.getGraphics();
       here = "clearRect";
	   graphics.clearRect (0, 0, 639, 479);
       here = "new Draw825";
       draw = new Draw825(graphics, this);
       here = "SetFont";

       fontname = new String[32];
       here = "new Font array";
       font = new Font825[32];
       here = "new Font 0";
       font[0] = new Font825(this);
       // Slots 0, 30 and 31 are the only ones the PRINT command uses, so they must exist before
       // any PRINT arrives.
       font[0].loadFontFromJar ("std825.fnt",graphics, xDivide, yDivide);
       here = "new Font 30";
       font[30] = new Font825(this);
       font[30].loadFontFromJar ("big825.fnt",graphics, xDivide, yDivide);
       here = "new Font 31";
       font[31] = new Font825(this);
       font[31].loadFontFromJar ("btn825.fnt",graphics, xDivide, yDivide);
     } catch (Exception e) {
 	    message="Exception "+here+ " " + e.toString();
 	    repaint();
     }
     addMouseListener(this);
     addKeyListener(this);
   }

   /**
    * Session thread: the outer loop connects and reconnects while keepRunning holds, and the inner
    * loop reads, dispatches commands, and runs the bitmap-request and redraw timers once per pass.
    */
   @Override
   public void run() {   
	  System.out.println("DspApplet run");
	  login = "" + info.user +"~"+ info.password;
	  if (info.imagePort == 80)
	  {
		  Font825.strUrlFontPrefix  = "http://" + info.ip + "/fnt/";
		  Bitmap825.strUrlImagePrefix = "http://" + info.ip + "/img/";
	  }
	  else if (info.imagePort != 0)
	  {
		  Font825.strUrlFontPrefix  = "http://" + info.ip + ":" + info.imagePort + "/fnt/";
		  Bitmap825.strUrlImagePrefix = "http://" + info.ip + ":" + info.imagePort + "/img/";
	  }
	  else
	  {
		  Font825.strUrlFontPrefix  = "";
		  Bitmap825.strUrlImagePrefix = "";
	  }
	  // Static fields, so every Bitmap825 draws through this panel's Draw825.
	  Bitmap825.m_app = this;
	  Bitmap825.m_draw = draw;
	  Socket client = null;
	  DataInputStream input = null;
	  // b receives up to 512 raw bytes per read; w holds one command body of up to 2047 bytes plus
	  // a NUL terminator.
	  byte[] b     = new byte[512];
	  byte[] w     = new byte[2048];
	  int len;
	  int pos;
	  int i;
	  int z;
	  int x,y,x1,y1,x2,y2,n,red,grn,blu,alpha,blue,green,addr;
	  int cnt1;
	  String str;
	  String req;
	  String fontname;
	  int nFont;
	  int dsplgc;
	  boolean redraw;
	  int result;
	  int timeout_cnt;
	  int redraw_cnt;
	  String where;
	  Bitmap825 bitmap;
	  // Countdown in loop passes before missing bitmap addresses, queued as hex strings, are
	  // requested from the remote side.
	  int requestBitmapsCnt = 0;
	  Queue<String> requestBitmaps = new LinkedList<String>();

	  keepRunning = true;
	  while(keepRunning)
	  {
		  // Reset for every new connection so no partial frame or timer carries over.
		  pos = 0;
		  timeout_cnt = 0;
		  redraw_cnt = redraw_cnt_to;
		  redraw = false;
		  where = "";
		  try
		  {
			  where = "Creating socket";
				
			  System.out.println("connect to " + info.ip + " port " + info.port);
			  app.status.setText("connect to " + info.ip + " port " + info.port);

			  client = new Socket(InetAddress.getByName(info.ip), info.port);
			  // A 4 ms read timeout makes read throw SocketTimeoutException, which is ignored
			  // below, so the timers keep running when no data arrives.
			  client.setSoTimeout(4);    /* Read time-out */
			  output = new DataOutputStream(client.getOutputStream());
			  where = "Creating DataInputStream";
			  input  = new DataInputStream(client.getInputStream());

			  rcv_mode = rcv_idle;
			  while(keepRunning)
			  {
			   try
			   {
				  try
				  {
                      // Input waiting?
					  len = input.read(b,0,512);
					  // read returns -1 when the peer closes; the EOFException reaches the outer
					  // catch, which closes everything so the outer loop reconnects.
					  if (len < 0)
						  throw new EOFException(); // the indicator closed the connection: reconnect


					  // In idle mode, STX starts a frame and every other byte is dropped; in
					  // command mode, ETX dispatches the body, bytes 13..127 are appended, and any
					  // other byte is dropped.
					  for(i=0;i<len;i++)
					  {
					      // Are we waiting for the start of a command ?
					      if (rcv_mode == rcv_idle)
						  {
						 	  if (b[i] == CHR_STX)
							  {
								  rcv_mode = rcv_cmd;
							  }
						 	  pos = 0;
						  }
				  		  else if (b[i] == CHR_ETX)
						 {
							// The NUL terminator at w[pos] stops the field loops that test for a
							// comma or a digit before they test pos.
							w[pos] = 0;
							switch (w[0])
							{
								case GRAPHIC_CMD_DRAW_BITMAP:
									// Body "addr,x,y" with addr in uppercase hex; for example
									// "1A,100,50" gives addr 26, x1 100 and y1 50. Characters that
									// are not hex digits are skipped.
									x = 1;
									addr = 0;
									while(w[x]!=',' && x < pos)
									{
										if (w[x] >= '0' && w[x] <= '9')
											addr = addr * 16 + (w[x] - '0');
										else if (w[x] >= 'A' && w[x] <= 'F')
											addr = addr * 16 + (w[x] - 'A' + 10);
										x++;
									}
									x++;
									x1 = 0;
									while(w[x]!=',' && x < pos)
									{
										x1 = x1 * 10 + (w[x]-'0');
										x++;
									}
									x++;
									y1 = 0;
									while(x < pos)
									{
										if (w[x] >= '0' && w[x] <= '9')
											y1 = y1 * 10 + (w[x] - '0');
										x++;
									}

									// An unknown bitmap has its address queued as eight hex digits
									// (26 becomes "0000001A"), restarts the 30-pass request
									// countdown, and gets a Bitmap825 built with its position.
									bitmap = Bitmap825.GetBitmap(addr);
									if (bitmap == null)
									{
										System.out.println("bitmap not found");
										requestBitmaps.add(String.format("%08X", addr));
										requestBitmapsCnt = 30;
										new Bitmap825(Integer.valueOf(addr), x1, y1);
									}
									else
									{
										bitmap.draw(x1, y1);
										redraw = true;
									}
									break;

								// Body "addr,blue,green,red,alpha,path": the colour fields arrive
								// as blue, green, red, but PaletteItem takes red, green, blue,
								// alpha.
								case GRAPHIC_CMD_LOAD_BITMAP:
									x = 1;
									addr = 0;
									while(w[x]!=',' && x < pos)
									{
										if (w[x] >= '0' && w[x] <= '9')
											addr = addr * 16 + (w[x] - '0');
										else if (w[x] >= 'A' && w[x] <= 'F')
											addr = addr * 16 + (w[x] - 'A' + 10);
										x++;
									}
									x++;
									blue = 0;
									while(w[x]!=',' && x < pos)
									{
										blue = blue * 10 + (w[x]-'0');
										x++;
									}
									x++;
									green = 0;
									while(w[x]!=',' && x < pos)
									{
										green = green * 10 + (w[x]-'0');
										x++;
									}
									x++;
									red = 0;
									while(w[x]!=',' && x < pos)
									{
										red = red * 10 + (w[x]-'0');
										x++;
									}
									x++;
									alpha = 0;
									while(w[x]!=',' && x < pos)
									{
										alpha = alpha * 10 + (w[x]-'0');
										x++;
									}
									x++;
									// The path is everything after the fifth comma, up to the end
									// of the body.
									String path = new String(w, x, pos - x);
									System.out.println("GRAPHIC_CMD_LOAD_BITMAP " + addr + " r=" + red + " g=" + green + " b=" + blue + " a=" + alpha + " path [" + path + "]");
									// The byte casts keep the low 8 bits, so 255 becomes -1 as a
									// signed byte.
									PaletteItem transparent = new PaletteItem((byte)red, (byte)green, (byte)blue, (byte)alpha);
									bitmap = Bitmap825.GetBitmap(addr);
									if (bitmap == null)
									{
										bitmap = new Bitmap825(Integer.valueOf(addr), path, transparent);
									}
									else
									{
										bitmap.update(path, transparent);
										redraw = true;
									}
									break;

								// Body "n,name": stores the name for slots 0..29 so DISPLAYSTR can
								// load that font the first time it is used.
								case GRAPHIC_CMD_FONTLIST: // Set Fontname
									x = 1;
									nFont = 0;
									while(w[x]!=',' && x < pos)
									{
										nFont = nFont * 10 + (w[x]-'0');
										x++;
									}
									x++;
									if (nFont >= 0 && nFont < 30)
									{
										this.fontname[nFont] = new String(w, x, pos-x);
										System.out.println(nFont + " fontname [" + this.fontname[nFont] + "]");
									}
									break;

								case GRAPHIC_CMD_LOGIN: // Send login credentials
									// Replies with "!user~password\r"; a failed write only sets
									// the status message.
									str =  "!" + login + "\r";
									try
									{
										output.write(str.getBytes(),0,str.length());
									}
									catch (IOException e)
							    	{
							    		message = "login IO Except";
							    	}
									break;

								// Body "x,y" in device coordinates; a zero-size drawRect paints
								// exactly one pixel, and points outside 640x480 are ignored.
								case GRAPHIC_CMD_PLOT:
						z = 1;
						/* Read X */
						x = 0;
						while(w[z]!=',' && z < pos) {x = x * 10 + (w[z]-'0'); z++;}
						z++;
						/* Read Y */
						y = 0;
						while(z < pos) {y = y * 10 + (w[z]-'0'); z++;}
						try
						{
							if (x >= 0 && x < 640 && y >= 0 && y < 480)
							{
								graphics.drawRect(x / xDivide, y / yDivide, 0, 0);
								redraw = true;
							}
						} catch (Exception e)
						{
							message = "Plot:" + e.getMessage();
							repaint();
						}
					break;
				// Body "x1,y1,x2,y2,mode": mode 1 draws in XOR against the background, mode 2
				// draws in the background colour to erase, and any other mode uses the current
				// colour. The previous paint state is restored afterwards.
				case GRAPHIC_CMD_DRAWLINE: // Draw Line
						x=0;
						x1 = 1;
						// Read X1
						while(w[x1]!=',' && x1 < pos) { x  = x  * 10 + (w[x1]-'0'); x1++;}
						x1++;
						// Read Y1
						y = 0;
						while(w[x1]!=',' && x1 < pos) { y  = y  * 10 + (w[x1]-'0'); x1++;}
						x1++;
						// Read X2
						x2 = 0;
						while(w[x1]!=',' && x1 < pos) { x2 = x2 * 10 + (w[x1]-'0'); x1++;}
						x1++;
						// Read Y2
						y2 = 0;
						while(w[x1]!=',' && x1 < pos) { y2 = y2 * 10 + (w[x1]-'0'); x1++;}
						x1++;
						// Read display mode
						dsplgc = 0;
						while ((w[x1]>='0') && (w[x1]<='9') && x1 < pos) { dsplgc = dsplgc * 10 + (w[x1]-'0'); x1++;}
						try
						{
							Color c = graphics.getColor();
							if (dsplgc == 1)
							{
								graphics.setXORMode(draw.m_colorBk);
							}
							else if (dsplgc == 2)
							{
								graphics.setColor(draw.m_colorBk);
							}
							graphics.drawLine (x/xDivide,y/yDivide,x2/xDivide,y2/yDivide);
							if (dsplgc == 1)
							{
								graphics.setPaintMode();
							}
							else if (dsplgc == 2)
							{
								graphics.setColor(c);
							}
							redraw = true;
						}
						catch (Exception e)
				    	{
							message = "ClearLCD:" + e.getMessage();
							repaint();
				    	}
					break;
				// Same "x,y" body as PLOT, but paints the pixel in the background colour and then
				// restores the current colour.
				case GRAPHIC_CMD_CLEARPIXEL: /* Clear Pixel:*/
						z = 1;
						// Read X
						x = 0;
						while(w[z] != ',' && z < pos) { x = x * 10 + (w[z]-'0'); z++; }
						z++;
						// Read Y
						y = 0;
						while(z < pos) { y = y * 10 + (w[z]-'0'); z++; }
						try
						{
							if (x >= 0 && x < 640 && y >= 0 && y < 480)
							{
								Color c = graphics.getColor();
								graphics.setColor(draw.m_colorBk);
								graphics.drawRect(x/xDivide, y/yDivide, 0, 0);
								graphics.setColor(c);
								redraw = true;
							}
						}
						catch (Exception e)
			        	{
							message = "ClearPixel:" + e.getMessage();
							repaint();
			        	}
					break;
				// Body "x1,y1,x2,y2,mode"; the size is the difference of the corners, so
				// "10,20,110,70" fills 100x50 pixels from (10,20), covering columns 10..109.
				case GRAPHIC_CMD_FILLBOX: // Fill Box
						z = 1;
						// Read X1
						x1 = 0;
						while(w[z] != ',' && z < pos) {x1 = x1 * 10 + (w[z]-'0'); z++;}
						z++;
						// Read Y1
						y1 = 0;
						while(w[z]!=',' && z < pos) {y1 = y1 * 10 + (w[z]-'0'); z++;}
						z++;
						// Read X2
						x2 = 0;
						while(w[z]!=',' && z < pos) {x2 = x2 * 10 + (w[z]-'0'); z++;}
						z++;
						// Read Y2
						y2 = 0;
						while(w[z]>='0' && w[z]<='9' && z < pos) {y2 = y2*10 + (w[z]-'0'); z++;}
						z++;
						// Read display mode
						dsplgc = 0;
						while(w[z]>='0' && w[z]<='9' && z < pos) {dsplgc = dsplgc * 10 + (w[z]-'0'); z++;}
						try
						{
							// All four coordinates must lie inside 640x480, otherwise the box is
							// skipped without an error message.
							if (x1 >= 0 && x1 < 640 && y1 >= 0 && y1 < 480 && x2 >= 0 && x2 < 640 && y2 >= 0 && y2 < 480)
							{
								Color c = graphics.getColor();
								if (dsplgc == 1)
								{
									graphics.setXORMode(draw.m_colorBk);
								}
								else if (dsplgc == 2)
								{
									graphics.setColor(draw.m_colorBk);
								}
								graphics.fillRect (x1/xDivide,y1/yDivide,(x2-x1)/xDivide,(y2-y1)/yDivide);
								if (dsplgc == 1)
								{
									graphics.setPaintMode();
								}
								else if (dsplgc == 2)
								{
									graphics.setColor(c);
								}
								redraw = true;
							}
						}
						catch (Exception e)
				    	{
							message = "FillBox:" + e.getMessage();
							repaint();
				    	}
					break;
				// Body "x1,y1,x2,y2" with no mode; y2 stops at the first character that is not a
				// digit.
				case GRAPHIC_CMD_DRAWBOX: // Draw Box
						x = 1;
						// Read X1
						x1 = 0;
						while(x < pos)
						{
							if (w[x] == ',')
							{
								break;
							}
							x1 = x1*10 + (w[x]-'0');
							x++;
						}
						x++;
						// Read Y1
						y1 = 0;
						while(x < pos)
						{
							if (w[x] == ',')
							{
								break;
							}
							y1 = y1*10 + (w[x]-'0');
							x++;
						}
						x++;
						// Read X2
						x2 = 0;
						while(x < pos)
						{
							if (w[x] == ',')
							{
								break;
							}
							x2 = x2*10 + (w[x]-'0');
							x++;
						}
						x++;
						// Read Y2
						y2 = 0;
						while(x < pos)
						{
							if((w[x]<'0')||(w[x]>'9'))
							{
								break;
							}
							y2 = y2*10 + (w[x]-'0');
							x++;
						}
						try
						{
							if (x1 >= 0 && x1 < 640 && y1 >= 0 && y1 < 480 && x2 >= 0 && x2 < 640 && y2 >= 0 && y2 < 480)
							{
								// drawRect's outline spans width+1 pixels, so for the same corners
								// it reaches column x2, one further than FILLBOX does.
								graphics.drawRect (x1/xDivide, y1/yDivide, (x2-x1)/xDivide, (y2-y1)/yDivide);
								redraw = true;
	                        }
						}
		            	catch (Exception e)
		            	{
		    				message = "DrawBox:"+e.getMessage();
		    				repaint();
		            	}
					break;
				// Keep-alive from the remote side; resetting the counter prevents the idle timeout
				// clear.
				case GRAPHIC_CMD_IDLE: // Idle message
					timeout_cnt = 0;
					break;
				// Clears to the background colour and moves the text cursor in draw back to the
				// origin.
				case GRAPHIC_CMD_CLEAR: // Clear Screen
					try
					{
						Color c = graphics.getColor();
						graphics.setPaintMode();
						graphics.setColor(draw.m_colorBk);
						graphics.fillRect(0, 0, 639/xDivide, 479/yDivide);
						graphics.setColor(c);
						draw.m_x = draw.m_y = 0;
						redraw = true;
					}
					catch (Exception e)
	            	{
						message = "ClearLCD:"+e.getMessage();
						repaint();
	            	}
					break;
				// Body "y1,y2": fills a full-width band in the background colour from row y1 up to
				// row y2-1.
				case GRAPHIC_CMD_CLEARLINES: // Clear Lines
						x = 1;
						y1 = 0;
						while (w[x] != ',')
						{
							y1 = y1 * 10 + (w[x] - '0');
							x++;
						}
						x++;
						y2 = 0;
						while (x < pos)
						{
							y2 = y2*10 + (w[x]-'0');
							x++;
						}

						try
						{
							Color c = graphics.getColor();
							graphics.setPaintMode();
							graphics.setColor(draw.m_colorBk);
							graphics.fillRect(0, y1/yDivide, 640/xDivide, (y2-y1)/yDivide);
							graphics.setColor(c);
						}
						catch (Exception e)
				    	{
							message = "ClearLines:"+e.getMessage();
							repaint();
				    	}
	                    redraw = true;
					break;
				// Body "n,red,green,blue": colour mode 1 passes the palette index and RGB through
				// to draw. Mode 0 turns black into all-255 arguments and any other colour into
				// all-0 arguments.
				case GRAPHIC_CMD_SETCURCOLOR:
						x = 1;
						n = 0;
						red = 0;
						grn = 0;
						blu = 0;
						// Read Color number in palette
						while(w[x]!=',' && x < pos)
						{
							n = n * 10 + (w[x]-'0');
							x++;
						}
						x++;
						// Read Red
						while(w[x]!=',' && x < pos) {red = red * 10 + (w[x]-'0'); x++;}
						x++;
						// Read Green
						while(w[x]!=',' && x < pos) { grn = grn * 10 + (w[x]-'0'); x++;}
						x++;
						// Read Blue
						while(w[x]!=',' && x < pos) {blu = blu * 10 + (w[x]-'0'); x++;}
						x++;

						try
						{
							if (nColorMode == 1)
							{
								draw.SetTextColor (n,red,grn,blu);
							}
							else
							{
								if (red == 0 && grn == 0 && blu == 0)
									draw.SetTextColor (255, 255, 255, 255);
								else
									draw.SetTextColor (0, 0, 0, 0);
							}
							// Later lines, boxes and pixels draw in the new text colour because
							// the graphics colour is set here.
							graphics.setColor (draw.m_colorText);
						} catch (Exception e)
						{
							message = "SetCurColor:" + e.getMessage();
							repaint();
						}
					break;
				// Same body and mode mapping as SETCURCOLOR; the graphics colour is left
				// unchanged, and the new background is used by CLEAR, CLEARLINES, erasing and the
				// XOR modes.
				case GRAPHIC_CMD_SETBKCOLOR:
						x = 1;
						n = 0;
						red = 0;
						grn = 0;
						blu = 0;
						// Read Color number in palette
						while(w[x]!=',' && x < pos) { n = n * 10 + (w[x]-'0'); x++;}
						x++;
						// Read Red
						while(w[x]!=',' && x < pos) {red = red * 10 + (w[x]-'0'); x++;}
						x++;
						// Read Green
						while(w[x]!=',' && x < pos) { grn = grn * 10 + (w[x]-'0'); x++;}
						x++;
						// Read Blue
						while(w[x]!=',' && x < pos) {blu = blu * 10 + (w[x]-'0'); x++;}
						x++;
						try
						{
							if (nColorMode == 1)
							{
								draw.SetBkColor(n,red,grn,blu);
							}
							else
							{
								if (red == 0 && grn == 0 && blu == 0)
									draw.SetBkColor(255, 255, 255, 255);
								else
									draw.SetBkColor(0, 0, 0, 0);
							}
						}
						catch (Exception e)
				    	{
							message = "SetBkColor:"+e.getMessage();
							repaint();
				    	}
					break;
				// Body "n,name": the name is the text after the comma minus its first and last
				// characters, so 5,"abc.fnt" yields abc.fnt.
				case GRAPHIC_CMD_READFONT:
						x = 1;
						// Read font number
						n = 0;
						while(w[x]!=',' && x < pos)
						{
							n = n * 10 + (w[x]-'0');
							x++;
						}
						x++;
						try
						{
							fontname = new String(w, x + 1, pos - x - 2);

							// Only slots 1..29 can be replaced; if loadFont returns nonzero, the
							// slot is emptied and the result code is shown.
							if (n > 0 && n < 30)
							{
								font[n] = new Font825(this);
	
								result = font[n].loadFont(fontname, graphics, xDivide, yDivide);

								if (result != 0)
								{
									message = "loadfont [" + fontname + "] result: " + result;
									repaint();
									font[n] = null;
								}
							}

						}
						catch (Exception e)
				    	{
							message = "ReadFont:"+e.getMessage();
							repaint();
				    	}
					break;
				// Accepted but has no effect.
				case GRAPHIC_CMD_DISPLAYFONTSTR:
					break;
				// Body "font,x,y,mode,text": positions draw's cursor at (x,y), loads the font
				// lazily if needed, then prints the rest of the body with the same modes as
				// DRAWLINE.
				case GRAPHIC_CMD_DISPLAYSTR: // Display string at location XY with font index
						x = 1;
						nFont = 0;
						while(w[x] != ',' && x < pos)
						{
							nFont = nFont*10 + (w[x]-'0');
							x++;
						}
						x++;
						x1 = 0;
						while(w[x] != ',' && x < pos)
						{
							x1 = x1 * 10 + (w[x]-'0');
							x++;
						}
						x++;
						y = 0;
						while(w[x] != ',' && x < pos)
						{
							y = y * 10 + (w[x]-'0');
							x++;
						}
						x++;
						dsplgc = 0;
						while(w[x]!=',' && x < pos)
						{
							dsplgc = dsplgc * 10 + (w[x]-'0');
							x++;
						}
						x++;
						draw.m_x = x1 / xDivide;
						draw.m_y = y / yDivide;
						// A slot that has a FONTLIST name but no loaded font is loaded here on
						// first use; the load result is not checked.
						if (font[nFont] == null && this.fontname[nFont] != null)
						{
							font[nFont] = new Font825(this);
							font[nFont].loadFont(this.fontname[nFont], graphics, xDivide, yDivide);
						}
						if (font[nFont] != null)
						{
							try
							{
								Color c = graphics.getColor();
								if (dsplgc == 1)
								{
									graphics.setXORMode(draw.m_colorBk);
								}
								else if (dsplgc == 2)
								{
									graphics.setColor(draw.m_colorBk);
								}

								font[nFont].print (draw, w, x, pos - x);
								if (dsplgc == 1)
								{
									graphics.setPaintMode();
								}
								else if (dsplgc == 2)
								{
									graphics.setColor(c);
								}

								redraw = true;

							}
							catch (Exception e)
					    	{
								message = "DisplayStr:"+e.getMessage();
								repaint();
					    	}
						}
					break;
				// Body "font,field,text": the second field is skipped, as is one extra comma after
				// it. Only fonts 0, 30 and 31 print, at draw's current cursor.
				case GRAPHIC_CMD_PRINT: // Print
								x = 1;
								nFont = 0;
								try
								{
									while(w[x] != ',') { nFont = nFont * 10 + (w[x]-'0'); x++;}
									x++;
									while(w[x] != ',') { x++; }
									x++;
									if (w[x] == ',') { x++; }

									if (nFont == 0 || nFont == 30 || nFont == 31)
									{
										font[nFont].print (draw, w, x, pos - x);
									}
									redraw = true;
								} catch (Exception e)
								{
									message = "Print:"+e.getMessage();
									repaint();
								}
					break;
				default:
						System.out.println("Unknown command");
					break;
				}

				// Every dispatched frame, including unknown ones, returns the parser to waiting
				// for STX.
				pos = 0;
				rcv_mode = rcv_idle;

			      }
			      else if (b[i] >= 13 && b[i] <= 127)
			      {
			    	  w[pos++]=b[i];
			          // Stopping at 2047 leaves room for the terminator written at w[pos]; an
			          // overlong body is discarded and framing restarts.
			          if(pos>=2047)
			          {
			            message = "Msg overflow";
				        repaint();
				        pos = 0;
				        rcv_mode = rcv_idle;
			          }
					}
				}

			} catch (InterruptedIOException ioex) {
			} catch (IOException i2oex) {
			    System.out.println("IOExceception " + i2oex);
			    graphics.clearRect (0, 0, 640/xDivide-1, 480/yDivide-1);
			    message = "IOException "+i2oex.toString();
			    repaint();
	    		Thread.sleep(200);
	    		throw i2oex; // the socket is broken: close it and reconnect
			}

			// Each pass sleeps 10 ms, and the counters below measure time in these passes.
			Thread.sleep(10);

			// Each new miss resets the countdown to 30, so a request goes out 30 passes after the
			// last miss. It carries at most 5 addresses, for example "B0000001A,0000002B,\r", and
			// the countdown restarts if more remain queued.
			if (requestBitmapsCnt != 0)
			{
				if (--requestBitmapsCnt == 0)
				{
					req = "B";
					cnt1 = 0;

					Iterator<String> it = requestBitmaps.iterator();
					while (it.hasNext()) {
						req += it.next() + ",";
						it.remove();
						if (++cnt1 > 4)
							break;
					}

					System.out.println("req [" + req + "]");

					req +="\r";
		            try {
		                output.write(req.getBytes(),0,req.length());
			        } catch (IOException myException) {
			    	    message = "IO Except";
			    	}
					
					if (requestBitmaps.size() > 0)
					{
						requestBitmapsCnt = 30;
					}
				}
			}
			// A pending redraw repaints once redraw_cnt_to passes have elapsed, and it also resets
			// the idle timeout counter.
			if (redraw)
			{
				if (redraw_cnt > 0 && --redraw_cnt == 0)
				{
					repaint();
					redraw_cnt = redraw_cnt_to;
					redraw = false;
				}
				timeout_cnt = 0;
			}
			else if (timeout != 0)
			{
				timeout_cnt++;
				if (timeout_cnt > timeout)
				{
					graphics.clearRect(0, 0, 640/xDivide-1, 480/yDivide-1);
					message = "Timeout";
					repaint();
				}
			}
		   } catch (InterruptedException iex)
		   {
			System.out.println("InterruptedExceception "+iex);
		    graphics.clearRect (0, 0, 640/xDivide-1, 480/yDivide-1);
		    message = "InterruptedException "+iex.toString();
		    repaint();
		    try { Thread.sleep(500); } catch (Exception exclose) {}
		   }
		}
		where = "input close";
		// Reached only after keepRunning is cleared; closes the connection before the outer loop
		// exits.
		input.close();
		output.close();
		where = "client close";
		client.close();
	} catch (EOFException eofex) {
		System.out.println("EOFExceception "+eofex);
		try { input.close(); } catch (Exception exclose) {}
		try { output.close(); } catch (Exception exclose) {}
		try { client.close(); } catch (Exception exclose) {}
		try { Thread.sleep(500); } catch (Exception exclose) {}
	    graphics.clearRect (0, 0, 640/xDivide-1, 480/yDivide-1);
		message = "EOFException "+eofex.toString()+"-"+where;
	} catch (IOException i2oex) {
		System.out.println("IOExceception "+i2oex);
		try { input.close(); } catch (Exception exclose) {}
		try { output.close(); } catch (Exception exclose) {}
		try { client.close(); } catch (Exception exclose) {}
		try { Thread.sleep(500); } catch (Exception exclose) {}
	    graphics.clearRect (0, 0, 640/xDivide-1, 480/yDivide-1);
		message = "IOException "+i2oex.toString()+"-"+where;
	}
      }
      System.out.println("done");
      app.status.setText("Session ended");
      try { input.close(); } catch (Exception exclose) {}
      try { output.close(); } catch (Exception exclose) {}
      try { client.close(); } catch (Exception exclose) {}
      repaint ();
   }
   /**
    * If a session is active, clears the flag and waits one second so its thread can notice, then
    * starts a fresh session thread.
    */
   public void start() {
	   if (keepRunning)
	   {
		   keepRunning = false;
		   System.out.println("Ending previous connection");
		   try {
			Thread.sleep(1000);
		   } catch (InterruptedException e) {
			e.printStackTrace();
		   }
	   }
	   keepRunning = true;
	   new Thread(this).start();
	}

   public void stop() {
	// Both loops in run exit at their next check, and run then closes the connection.
	keepRunning = false;
   }

   @Override
   public void mouseClicked(MouseEvent me)
   {
	   if (me.getSource() == this)
	   {
		   // Converts panel pixels back to device coordinates, the inverse of the division applied
		   // to drawing commands.
		   xpos = me.getX() * xDivide;
		   ypos = me.getY() * yDivide;
		   System.out.println("mouseClicked "+ xpos + ","+ ypos);
	   }
   }

   @Override
   public void mousePressed(MouseEvent me)
   {
	   if (me.getSource() == this)
	   {
		   xpos = me.getX() * xDivide;
		   ypos = me.getY() * yDivide;
		   System.out.println("mousePressed "+ xpos + ","+ ypos);
		   String str;
		   // A press sends "Dx,y\r" in device coordinates.
		   if (output != null)
		   {
		       str =  "D" + xpos + "," + ypos + "\r";
		       try {
		           output.write(str.getBytes(),0,str.length());
			   } catch (IOException myException) {
			           message = "IO Except";
			   }
		   }
	   }
   }

   @Override
   public void mouseReleased(MouseEvent me)
   {
	   if (me.getSource() == this)
	   {
		   xpos = me.getX() * xDivide;
		   ypos = me.getY() * yDivide;
		   System.out.println("mouseReleased "+ xpos + ","+ ypos);
		   String str;
		   // A release below device row 480 and right of column 505 toggles the colour mode and
		   // sends "K27\r", which is the same message keyTyped sends for Escape. Any other release
		   // sends "Mx,y\r".
		   if (ypos > 480 && xpos > 505)
		   {
			   if (nColorMode == 0)
				   nColorMode = 1;
			   else
				   nColorMode = 0;
			   if (output != null)
			   {
				   // Change color palette
				   byte msg[] = new byte[5];
				   msg[0] = 'K';
				   msg[1] = '2';
				   msg[2] = '7';
				   msg[3] = '\r';
				   msg[4] = 0;
				   try {
					// Only the four message bytes are written; the trailing zero is not sent.
					output.write(msg,0,4);
				   } catch (IOException myException) {
				           message = "IO Except";
				   }
			   }
			   repaint();
		   }
		   else
		   {
			   str =  "M" + xpos + "," + ypos + "\r";
			   if (output != null)
			   {
				   try {
					output.write(str.getBytes(),0,str.length());
				   } catch (IOException myException) {
				           message = "IO Except";
				   }
			   }
		   }
	   }
   }

   @Override
   public void mouseEntered(MouseEvent me)
   {
   }

   @Override
   public void mouseExited(MouseEvent me)
   {
	   // Records the exit position only; nothing is sent.
	   xpos = me.getX() * xDivide;
	   ypos = me.getY() * yDivide;
	   System.out.println("mouseExited "+ xpos + ","+ ypos);
   }

   @Override
   public void keyPressed(KeyEvent ev)
   {
	   String str;
	   int code = ev.getKeyCode();
	   // Sends the virtual key code in decimal, for example Enter with key code 10 gives "P10\r".
	   str =  "P" + code + "\r";
	   if (output != null)
	   {
		   try {
			output.write(str.getBytes(),0,str.length());
		   } catch (IOException myException) {
		           message = "IO Except";
		   }
	   }
   }

   @Override
   public void keyReleased(KeyEvent ev)
   {
   }

   @Override
   public void keyTyped(KeyEvent ev)
   {
	   String str;
	   // Sends the typed character's code in decimal, for example 'a' gives "K97\r".
	   int code = ev.getKeyChar();
	   str =  "K" + code + "\r";
	   if (output != null)
	   {
		   try {
			output.write(str.getBytes(),0,str.length());
		   } catch (IOException myException) {
		           message = "IO Except";
		   }
	   }
   }

}
