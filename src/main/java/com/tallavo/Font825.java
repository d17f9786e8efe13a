/*
 * Loads bitmap fonts from a binary format that starts with the bytes "RB11", and draws text with
 * them. loadFont looks for the file as a classpath resource first, then in a fonts folder under
 * the user's home, and last downloads it from strUrlFontPrefix plus the file name, saving a local
 * copy before parsing it. loadFontFromInputStream turns each glyph's packed 1-bit rows into a
 * black-and-white BufferedImage stored in fontimage. print recolours those glyphs with a Draw825's
 * colours and advances its pen, so it only draws after a load has filled fontimage.
 */
package com.tallavo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class Font825 {

	BufferedImage m_image;
	/**
	 * Scratch space shared by readWord and readDWord; only its first two or four bytes are used.
	 */
	byte[] byTmp = new byte[256];
	
	/**
	 * One glyph image for each code from m_firstchar up to m_firstchar + m_size - 1; an entry
	 * stays null when the width table gives that glyph zero width.
	 */
	BufferedImage[] fontimage;

	/**
	 * Both values come from the font header; print uses them to decide which bytes have a glyph.
	 */
	int m_firstchar = 0;
	int m_size = 0;
	/**
	 * print sets these to the size of the last glyph it drew.
	 */
	int m_width;
	int m_height;
	DspApplet m_app;
	Graphics  m_g;
	
	public Font825( DspApplet app ) {
		m_app = app;
		m_height = 0; m_width = 0;
	}

	
	/**
	 * Example: a 20 pixel wide glyph needs two words, so 4 bytes per row; any width above 128 gets
	 * 18 bytes.
	 */
	private int GetWidthBytes(int charwidth) {
		// bytes per character row, rounded up to whole 16 bit words
		if (charwidth <= 16) return 2;
		if (charwidth <= 32) return 4;
		if (charwidth <= 48) return 6;
		if (charwidth <= 64) return 8;
		if (charwidth <= 80) return 10;
		if (charwidth <= 96) return 12;
		if (charwidth <= 112) return 14;
		if (charwidth <= 128) return 16;
		
		return 18;
	}

	private int unsignedByteToInt(byte by) {
		// have to return an unsigned byte, but java doesn't have the type
		return by & 0xFF;
	}

	/**
	 * Loops because read may return fewer bytes than asked. The low byte comes first, so bytes
	 * 0x34, 0x12 give 0x1234; an IOException gives 0.
	 */
	private int readWord(InputStream in) {
		// read enough data for 16 bit little endian number
		try {
			int pos = 0;
			int bytesread = 0;
			do {
				bytesread = in.read(byTmp,pos,2 - pos);
				pos += bytesread;
			} while (bytesread > 0 && pos < 2);
				

			return unsignedByteToInt(byTmp[0]) + (unsignedByteToInt(byTmp[1]) << 8);
		} catch (IOException ex) {
			return 0;
		}
	}
	
	/**
	 * Same as readWord for four bytes; a top byte of 0x80 or more makes the result negative once
	 * shifted into bit 31.
	 */
	private int readDWord(InputStream in) {
		// read enough data for 32 bit number
		try {
			int pos = 0;
			int bytesread = 0;
			do {
				bytesread = in.read(byTmp,pos,4 - pos);
				pos += bytesread;
			} while (bytesread > 0 && pos  < 4);
			
			return unsignedByteToInt(byTmp[0]) + (unsignedByteToInt(byTmp[1]) << 8) 
			  	+ (unsignedByteToInt(byTmp[2]) << 16) + (unsignedByteToInt(byTmp[3]) << 24);
		} catch (IOException ex) {
			return 0;
		}
	}
	
	/**
	 * Returns how many bytes were stored, which is less than len when the stream ends early; an
	 * IOException is swallowed and the count so far returned.
	 */
	private int readByteArray(InputStream in, byte[] b, int len) {
		// read a dynamic size byte array
		int pos = 0;
		try {
			int bytesread = 0;
			do {
				bytesread = in.read(b,pos,len - pos);
				pos += bytesread;
			} while (bytesread > 0 && pos < len);
		} catch (IOException e) {
		}
		return pos;
	}
	
	
	
	/**
	 * Java bytes are signed, so codes 128 to 255 compare as negative and fall outside any range
	 * that starts at zero or above; such bytes are skipped without moving the pen.
	 */
	public void print(Draw825 d,byte[] b, int start, int cnt) {
		
		int ch;

			for (int n=start; n<start+cnt; n++) {
				
				
				// Any failure on one byte, such as a null glyph of zero width, is caught so
				// printing moves on to the next byte.
				try {
					if (b[n] == 13) {
						d.m_x = 0;
						d.m_y += fontimage[0].getHeight(m_app);
                    } else if (b[n] >= m_firstchar && b[n] < m_firstchar + m_size) {
                    	// Example: with m_firstchar 32, byte 'A' (65) gives index 33.
                    	ch = b[n] - m_firstchar;
                    	
                    	// The glyph is copied into an RGB image filled with the background colour,
                    	// then every non-white pixel is painted in the text colour, so the
                    	// black-on-white bitmap takes the Draw825's colours.
                    	m_image = new BufferedImage(fontimage[ch].getWidth(),fontimage[ch].getHeight(),BufferedImage.TYPE_INT_RGB);
                    	m_g = m_image.getGraphics();
			            m_width = fontimage[ch].getWidth();
			            m_height = fontimage[ch].getHeight();
	                    m_g.setColor(d.m_colorBk);
	                    m_g.fillRect(0,0, fontimage[ch].getWidth(),fontimage[ch].getHeight());
	                    
	                    m_g.setColor(d.m_colorText);
	                    
	                    for (int y=0; y< fontimage[ch].getHeight(); y++) {
		                    for (int x=0; x<fontimage[ch].getWidth(); x++) {
		    		        	int pixel = fontimage[ch].getRGB(x, y);
		    		        	
		    		        	if (pixel != Color.WHITE.getRGB()) {
		    		        		// A rectangle of zero width and height draws exactly one
		    		        		// pixel.
		    		        		m_g.drawRect(x, y, 0, 0);
		    		        	}
		                    	
		                    } // next x
		                } // next y
	                    
	                    d.m_graphics.drawImage(m_image,d.m_x,d.m_y,Color.white,m_app);
	                    
	                    // Moving the pen by the glyph width places the next character right after
	                    // this one.
	                    d.m_x += fontimage[ch].getWidth(m_app);
	                    
                    } // valid char
					
				} catch (Exception ex) {
					
				}
			} // next char
		
	} // print
	
	
	
	/**
	 * Returns 0 also when the magic does not match and nothing loads, and -10 when parsing throws
	 * outside the per-glyph handler. xDivide and yDivide shrink glyphs by integer division: with
	 * xDivide 2, source columns 0 and 1 both land on pixel 0.
	 */
	public int loadFontFromInputStream(InputStream in, Graphics g, int xDivide, int yDivide) {
		int result = 0;
        
		try {
			int width,height,nbits,noffset,nwidth;
			int n;
			int loc;
			byte b[] = new byte[256];
			
			// file is magic, 4 version, 64 font name, 256 table name
			readByteArray(in,b,4);
			// After the magic come two name fields that are skipped, width and height, two ignored
			// words, the first code, an ignored dword, the glyph count, then the sizes of the bit
			// data (in 16-bit words), the offset table and the width table.
			if (b[0]=='R' && b[1]=='B' && b[2]=='1' && b[3]=='1') {
			   readByteArray(in,b,64);
			   readByteArray(in,b,256);
			   width = readWord(in);
			   height = readWord(in);
			   readWord(in);
			   readWord(in);
			   m_firstchar = readDWord(in);
			   readDWord(in);
			   m_size = readDWord(in);
			   nbits = readDWord(in);
			   noffset = readDWord(in);
			   nwidth = readDWord(in);
			   byte[] bits = new byte[nbits * 2]; // assume 16 bit wide for now!
			   readByteArray(in,bits,nbits * 2);
			   
			   int[] nOffset = new int[noffset];
			   
			   if (noffset > 0) {
				    for (n=0; n<noffset; n++) {
				    	// Each offset counts 16-bit words; the glyph loop doubles it into a byte
				    	// index into bits.
				    	nOffset[n] = readDWord(in);
				    }
			   }
			   // sometimes we have a table of widths - variable width characters
			   byte[] byWidth = new byte[nwidth];
			   if (nwidth > 0) {
			    	readByteArray(in,byWidth,nwidth);
			    }
			    
			   // paint each character to an image
			   fontimage = new BufferedImage[m_size];
			   int nchar;
			   
			   for (nchar=0; nchar<m_size; nchar++) {
				   int z,x;
				   
				   if (noffset == 0) {
					   // Without offsets glyphs sit at a fixed stride: width 20 and height 16 give
					   // 4 bytes per row times 16 rows, 64 bytes, so glyph 3 starts at byte 192.
					   loc = nchar * GetWidthBytes(width) * height; // find start of char data
				   } else {
					   loc = nOffset[nchar] * 2;
				   }
				   
				   int widthbytes = 0;
				   // the width bytes we need to get varies depending on:
				   // 1 setting in the font definition (any variable widths?)
				   int charwidth;
				   if (nwidth > 0) {
					   // Width entries are read as unsigned bytes, so 200 stays 200 rather than
					   // -56.
					   charwidth = byWidth[nchar] & 0xFF;
				   } else {
					   charwidth = width;
				   }
		
				   widthbytes = GetWidthBytes(charwidth);
				   
				   if (charwidth > 0) {
					   try {
			  
					   // create empty image                 
					   fontimage[nchar] = new BufferedImage(charwidth / xDivide,height / yDivide,	BufferedImage.TYPE_BYTE_BINARY);
					   Graphics tmp = fontimage[nchar].getGraphics();
					   
					   // assumption: widthbytes must be multiple of two, and output is by word
				       for (int y=0; y<height; y++) {
				    	   
				        	// Each pass reads one little-endian word: z 0 takes byte loc+1, its
				        	// high byte, for the left 8 columns, and z 1 takes byte loc for the
				        	// next 8, with bit 7 leftmost. Example: n 2, z 1, x 3 gives column 19.
				        	for (n=0; n<widthbytes; n+=2) {
				        		for (z=0; z<2; z++) {
				        			for (x=0;x<8; x++) {
				        				if ((bits[loc + 1 - z] & (1<<(7-x))) != 0) {
				        					tmp.setColor(Color.black);
				        					// draw black dot
				        					tmp.drawLine(((n+z) * 8 + x) / xDivide, y / yDivide,((n+z) * 8 + x) / xDivide, y / yDivide);
				        				} else {
				        					// draw white dot
				        					tmp.setColor(Color.white);
				        					tmp.drawLine(((n+z) * 8 + x) / xDivide, y / yDivide,((n+z) * 8 + x) / xDivide, y / yDivide);
				        				}
				        			} // x
				        		} // z
				        		loc+=2; // no of bytes per word -- we are interleaving horizontal bits
				        	} // n
				        } // y
						   
				       
				       
		    	    } catch (Exception e) {
		    	    	// A failing glyph is logged and written onto g at y 200, and the remaining
		    	    	// glyphs still load.
		    	    	System.out.println("loadFont nChar " + nchar + " exception " + e.toString());
		    	    	g.drawString("loadFont nChar " + nchar + " exception " + e.toString(),0,200);
		    	    }
				   }
			   }
			   
			}
		
		} catch (Exception e) {
			System.out.println("loadFontFromInputStreamException " + e);
			result = -10;
		}
		return result;
	}
	
	/**
	 * Returns -1 when the resource is not found, -3 on an exception, otherwise the parse result.
	 */
	public int loadFontFromJar(String filename, Graphics g, int xDivide, int yDivide) {
		int result = 0;
		try {
			// try to stream from the jar file
			InputStream in = getClass().getResourceAsStream("/" + filename); // note the leading slash, to search the jar "root" folder
			
			
			if (in == null) {
				System.out.println("loadFontFromJar Cannot find file " + filename);
				result = -1;
			} else {
				result = loadFontFromInputStream(in, g, xDivide,yDivide);
			}
		} catch (Exception e) {
			System.out.println("loadFontFromJar exception " + e.toString());
			result = -3;
			g.drawString("loadFontFromJar exception " + e.toString(),0,200);
		}
		return result;
	}

	
	public int loadFontFromPath(String filepath, Graphics g, int xDivide, int yDivide) {
		int result = 0;
		// try-with-resources closes the file after parsing; a missing file lands in the catch and
		// gives -3.
		try (InputStream in = new FileInputStream(filepath)) {
			result = loadFontFromInputStream(in,g, xDivide,yDivide);
		} catch (Exception e) {
			System.out.println("loadFontFromPath exception " + e.toString());
			result = -3; 
			g.drawString("loadFontFromPath exception " + e.toString(),0,200);
		}
		return result;
		
	}
	
	/**
	 * Makes the two folder levels one at a time, because mkdir creates only the last level. When a
	 * folder already exists mkdir returns false rather than throwing, so repeat calls are
	 * harmless. The path is returned even if creation failed.
	 */
	public String getLocalFontsPath() {
		// need path to local location in which to store fonts
		String path = System.getProperty("user.home");
		path += "/remote825";
        File fileDir = new File(path);
		try {
			fileDir.mkdir();
		} catch (Exception e) {
			System.out.println("mkdir exception " + e);
		}
		
		path += "/fonts";
        fileDir = new File(path);
		try {
			fileDir.mkdir();
		} catch (Exception e) {
			System.out.println("mkdir exception " + e);
		}
		
		return path;
	}
	
	/**
	 * Shared by all instances; the file name is appended with no separator added.
	 */
	static String strUrlFontPrefix;
	
	
	public int loadFontFromURL(String filename, Graphics g, int xDivide, int yDivide) {
		String urlfilename = strUrlFontPrefix + filename;
		
		System.out.println("loadFontFromURL [" + urlfilename + "]");
		
		URL url = null;
		
		try {
			url = new URL(urlfilename);
		} catch (MalformedURLException e) {
			System.out.println("loadFontFromURL [" + url + "] exception " + e);
			return -1;
		}
		
		// The download is copied in 1024-byte chunks into the local fonts folder, so a later
		// loadFont call finds the file there without asking the server again.
		try (InputStream in = url.openStream()) {
			if (in != null) {
				// save a local copy of the font, then load it from there
				String path = getLocalFontsPath();
				String outFilepath = path + '/' + filename;
				File file = new File(outFilepath);
				try (FileOutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				} catch (IOException e) {
					file.delete(); // keep no part of a font: the next load asks the server again
					throw e;
				}
				
				loadFontFromPath(outFilepath, g, xDivide,yDivide);
				 
			} else {
				System.out.println("loadFontFromURL Cannot find file " + urlfilename);
			}
			
		} catch (Exception e) {
			System.out.println("loadFontFromURL [" + urlfilename + "] exception " + e);
			g.drawString("loadFontFromURL [" + urlfilename + "] exception " + e.toString(),0,200);
			return -3;
		}
		return 0;
	}
	
	/**
	 * The order is jar, then local folder, then URL. The URL is tried only when no local file
	 * exists and the prefix is not empty; otherwise the jar's failure code, -1 or -3, is returned.
	 */
	public int loadFont(String filename, Graphics g, int xDivide, int yDivide) {
		int result;
		result = loadFontFromJar(filename,g, xDivide,yDivide);
		
		if (result != 0) {  // - first try to load from jar
			// did not load
			System.out.println("loadFontFromJar unseccessful [" + filename + "] - try load from directory");
			
			String filepath = getLocalFontsPath() + '/' + filename;
			File file = new File(filepath);
			
			if (file.exists()) {
				System.out.println("local font file exists [" + filename + "]");
				result = loadFontFromPath(filepath,g, xDivide,yDivide);
			} else {
				if (strUrlFontPrefix.length() > 0) {
				  result = loadFontFromURL(filename, g, xDivide,yDivide);
				} else {
				  System.out.println("loadFont no URL set to load font");
				}
			}
		}
		return result;
	}
}
