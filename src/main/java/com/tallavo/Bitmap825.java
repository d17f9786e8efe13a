/*
 * Keeps a static registry of bitmaps keyed by an integer value, loads each one as a
 * one-byte-per-pixel palette BMP and draws it onto the shared Draw825 graphics. A bitmap is looked
 * up first in a local cache directory under the user's home, and is otherwise downloaded from the
 * URL prefix into that cache and read from there. The file constructor loads at once. The position
 * constructor only registers an entry and remembers where to draw; update() later supplies the
 * path and transparent colour, loads, and performs that pending draw. The static fields
 * localImagePath, strUrlImagePrefix, m_draw and m_app are shared by every instance, and load() and
 * draw() rely on them being set.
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
import java.util.Dictionary;
import java.util.Hashtable;

public class Bitmap825 {
	/**
	 * Registry keyed by value: both constructors put the new instance here, replacing any earlier
	 * entry with the same key, GetBitmap reads it and finalize removes it.
	 */
	static Dictionary<Integer, Bitmap825> dict = new Hashtable<Integer, Bitmap825>();
	Integer value;
	String path;
	String reducedPath;
    /**
     * Colour that marks see-through pixels; load matches it against the palette to set
     * paletteIndexTransparent, where 0xff means no match was found.
     */
    PaletteItem transparent;
    int paletteIndexTransparent;
    int width;
    int height;
    /**
     * Reset to 0 by load and then derived from the gap between the headers and the pixel data.
     */
    int colorsused;
    /**
     * One palette index per pixel in file row order, with each row's padding already removed.
     */
    byte bits[];
    
    static Bitmap825 GetBitmap(Integer value) {
    	return dict.get(value); 
    }
    
    /**
     * Device path prefixes that load strips so that device paths map into the local cache
     * directory.
     */
    static String defaultImagePath = "/mnt/nand/images/";
    static String defaultAppPath = "/mnt/nand/apps/";
    static String localImagePath;
    static String strUrlImagePrefix;
    PaletteItem palette[];
	public static DspApplet m_app;
	public static Draw825 m_draw;
    /**
     * A pending draw position, or -1 when no draw is waiting for an image.
     */
    int pendingDrawX;
    int pendingDrawY;

    Bitmap825(Integer val, String file, PaletteItem trans) {
    	value = val;       	
    	path = file; // default image
    	transparent = trans;
    	pendingDrawX = -1; // none pending
    	pendingDrawY = -1; // none pending
    	// Registered before loading, so GetBitmap finds the entry even when the load fails.
    	dict.put(val, this);
    	
    	// The cache directory is computed once and then shared by all instances.
    	if(localImagePath == null) { 
    		localImagePath = Bitmap825.getLocalImagePath();
    	}
    	load();    	
    }

    /**
     * Path and transparent stay null here, so the first update() always counts as a change and
     * loads the image.
     */
    Bitmap825(Integer val, int x, int y) { // created without default image
    	value = val;       	
    	pendingDrawX = x; 
    	pendingDrawY = y; 
    	if(localImagePath == null) { 
    		localImagePath = Bitmap825.getLocalImagePath();
    	}
    	dict.put(val, this);    	
    }
    
    /**
     * Reloads only when the file or the transparent colour differs from the current one; after a
     * reload it draws once at the pending position and then clears it, so later updates do not
     * draw again.
     */
    public void update(String file, PaletteItem trans) { // called after entry created 
    	boolean chg = false;
    	if(path == null || !file.equals(path)) {
    		System.out.println("bitmap path changed");
        	chg = true;    	
        	path = file; // default image
    	}
    	if(transparent ==  null || !trans.equals(transparent)) {
    		System.out.println("bitmap transparent changed");
        	chg = true;    	
    		transparent = trans;
    	}
    	if(chg) {
    		System.out.println("update calling load");
    		load();
    		if(pendingDrawX != -1 && pendingDrawY != -1) {
        		System.out.println("update calling draw");
       			draw(pendingDrawX, pendingDrawY);   		
    			pendingDrawX = -1; // none pending
    			pendingDrawY = -1; // none pending
    		}
    	}
    }
    
    /**
     * Builds the cache directory under user.home and creates it; the path is returned whether or
     * not the directories could be made.
     */
    public static String getLocalImagePath() {
        String path = System.getProperty("user.home");
       	path = path + "/remote825/images";
       	File fileDir = new File(path);                
    	        	
        try {
           	fileDir.mkdirs();
    	} catch(Exception e) {
            System.out.println("mkdir exception " + e);
    	}    	
       	return(path);
    }
    
    /**
     * Repeats read until len bytes have arrived or read returns 0 or -1, so a stream that delivers
     * 10 and then 4 bytes fills a 14-byte request. An IOException is swallowed and the count read
     * so far is returned.
     */
    private int readByteArray(InputStream in, byte [] buffer, int len) {
    	int pos = 0;
    	int bytesread;
    	
    	try {
			do {
				bytesread = in.read(buffer, pos, len - pos);
				if(bytesread > 0)
					pos += bytesread;  
			} while(bytesread > 0 && pos < len);
		} catch (IOException e) {
		}
    	return(pos);
     }
    
    /**
     * Reads the 14-byte file header, the 40-byte info header, the palette and then the pixel rows,
     * all from the same 2048-byte scratch buffer. Returns -10 on any exception and 0 otherwise,
     * including when the signature does not match.
     */
    public int loadImageFromInputStream(InputStream in) {
    	int result = 0;
    	
     	try {        		
    		byte [] buffer = new byte[2048];
    		            	
        	//TODO validate file not over buffer size 
        	int filepos = readByteArray(in, buffer, 14);
        	// Checks the two BMP signature bytes.
        	if(buffer[0] == 0x42 && buffer[1] == 0x4d) { 
        		// Little-endian offset of the pixel data, taken from bytes 10 to 13 of the file
        		// header.
        		int offsetbits = ((buffer[10] & 0xff) | (buffer[11] & 0xff) << 8 | (buffer[12] & 0xff) << 16 | (buffer[13] & 0xff) << 24);
          		// The info header overwrites the buffer from index 0, so from here on the indexes
          		// are relative to the info header.
          		filepos += readByteArray(in, buffer, 40);

            	width = (buffer[4] & 0xff | (buffer[5] & 0xff) << 8 | (buffer[6] & 0xff) << 16 | (buffer[7] & 0xff) << 24);
            	height = (buffer[8] & 0xff | (buffer[9] & 0xff) << 8 | (buffer[10] & 0xff) << 16 | (buffer[11] & 0xff) << 24);
            	
        		// With 14 + 40 = 54 bytes read and the pixel data at offset 1078, the palette
        		// holds (1078 - 54) / 4 = 256 entries.
        		if(colorsused == 0 && offsetbits > filepos)              		
        			colorsused = (offsetbits - filepos) / 4;
        		            
                paletteIndexTransparent = 0xff;        		
                if(colorsused > 0) {
            		filepos += readByteArray(in, buffer, colorsused * 4); // *** change for 18/24 bit color depth            	         		            		
            		palette = new PaletteItem[colorsused];
            		int i = 0;
            		for(int n = 0; n < colorsused; n++) { 
            			// BMP palette entries are stored blue, green, red, reserved, so the bytes
            			// are passed in the order third, second, first, fourth.
            			palette[n] = new PaletteItem(buffer[i+2], buffer[i+1], buffer[i], buffer[i+3]);
               			// The first exact match wins; later entries with the same colour are left
               			// drawable.
               			if((paletteIndexTransparent == 0xff) && palette[n].equals(transparent)) {
               				paletteIndexTransparent = n;            			
                    		System.out.println("paletteIndexTransparent " + paletteIndexTransparent);
               			}
            			i += 4; // *** change for 18/24 bit color depth
            		}
                }                	
                
                // A second pass with equals18bit runs only when the exact match failed; again the
                // first hit is kept.
                if(paletteIndexTransparent == 0xff) {
                	System.out.println("paletteIndexTransparent not found - try to find using 18 bit color");
            		for(int n = 0; n < colorsused; n++) { 
                		if(palette[n].equals18bit(transparent)) {
                			System.out.println("Found 18 bit color match paletteIndexTransparent " + n);
                			paletteIndexTransparent = n;
                			break;
                		}
                	}                	
                }
              	
              	bits = new byte[width * height];
              	
                System.out.println("offset bits " + offsetbits + " filepos " + filepos);
                
                // get to the image bits
                if(offsetbits > filepos)
                	readByteArray(in, buffer, offsetbits - filepos);    
                
            	// For example, width 10 gives a stride of 12, so the last 2 bytes of each file row
            	// are dropped when copying.
            	int stride = (width + 3) & ~3; // each row of the file is padded to 4 bytes
            	byte [] rows = new byte[stride * height];
            	// After a short read, the missing rows stay zero and so show palette index 0.
            	int len = readByteArray(in, rows, stride * height);
            	for(int row = 0; row < height; row++)
            		System.arraycopy(rows, row * stride, bits, row * width, width);
            	if(len != stride * height)
            		System.out.println("read bits returned " + len + " expected " + stride * height);
         	} else {
         		System.out.println("not valid bitmap");
         	}                 	
    	}catch (Exception e) {
    		System.out.println("loadImageFromInputStreamException " + e);
    		result = -10;
    	} 
    	return(result);
    }

    /**
     * The stream is closed by try-with-resources. A file that cannot be opened is only logged, and
     * 0 is returned.
     */
    public int loadImageFromFilePath(String filepath) {
    	int result = 0;
    	
     	try (InputStream in = new FileInputStream(filepath)) {
     		result = loadImageFromInputStream(in);
    	} catch (Exception e) { 
            System.out.println("Image load exception " + e.toString());
        } 

    	return(result);
    	
    }
    
    /**
     * Clearing width and height first makes draw() do nothing if this load fails. The result is 0
     * except for -12 when no URL prefix is set; download and parse failures do not change it.
     */
    public int load() {
    	int result = 0;
    	
    	height = 0;
    	width = 0;
    	colorsused = 0; // taken from the file that is loaded now
    	
    	// For example, the image prefix followed by "logo.bmp" reduces to "logo.bmp", and the app
    	// prefix followed by "x/y.bmp" reduces to "/apps/x/y.bmp".
    	if(path.startsWith(defaultImagePath)) {
        	reducedPath = path.substring(defaultImagePath.length());
    	} else if(path.startsWith(defaultAppPath)) {
        	reducedPath = "/apps/" + path.substring(defaultAppPath.length());       		
    	} else {
    		reducedPath = path;
    	}
    	
      	System.out.println("bitmap load path [" +  reducedPath + "]");
      	String filepath = localImagePath + "/" + reducedPath;
    	File file = new File(filepath);
    	    	
    	if(file.exists()) {
    		System.out.println("local image exists [" + reducedPath + "]");
    		loadImageFromFilePath(filepath);
    	} else {
 	
    		// get from Server
        	if(strUrlImagePrefix.length() > 0) { 			
    			String urlfilename = strUrlImagePrefix + reducedPath;
    	    	System.out.println("load Image From URL [" + urlfilename + "]");
    	    	try {
    	    		// Creates the cache file's parent directories so the FileOutputStream can
    	    		// create the file.
    	    		String outDir = file.getParent();
    	    		System.out.println("mkdirs [" + outDir + "]");
    	    		File fileDir = new File(outDir);
    	    		try {
    	    			fileDir.mkdirs();
    	    		} catch(Exception e) {
    	    			System.out.println("mkdir exception " + e);
    	    		}    	    		
    	    		URL url = null;
    	    		try {
    	    			url = new URL(urlfilename);

    	    			// Copies the download into the cache file and then parses it from disk, so
    	    			// the next load finds it locally.
    	    			try (InputStream in = url.openStream(); FileOutputStream out = new FileOutputStream(file)) {
    	    				int len;                
    	    				byte[] buffer = new byte[1024];
    	    				while ((len = in.read(buffer)) != -1) {
    	    					out.write(buffer, 0, len);
    	    				}
    	    				out.flush();
    	    			} catch (IOException e) {
    	    				file.delete(); // keep no part of an image: the next load asks the server again
    	    				// The rethrown IOException is caught and logged by the outer catch, so
    	    				// load still returns 0.
    	    				throw e;
    	    			}
    	    			loadImageFromFilePath(filepath);
    	    		} catch (MalformedURLException e) {
    	    			System.out.println("loadFontFromURL [" + url + "] exception " + e);    			
    	    		}
    	    	} catch(Exception e) {
    	    		System.out.println("loadFontFromURL [" + urlfilename + "] exception " + e);    	    		
    	    	}    			
    	    } else {
    	    	System.out.println("bitmap load strUrlImagePrefix not set");
    	    	result = -12;
    	    }    
    	}
       	return(result);
    }
    
    /**
     * Renders the bitmap into an ARGB image, leaving pixels with the transparent index untouched,
     * and paints that image on the shared graphics.
     */
    public void draw(int x, int y) {
    	if(width != 0 && height != 0) {
    		// adjust x to byte boundry
   			while((x % 4) != 0) x++;    		
    		System.out.println("bitmap draw x=" + x + " y=" + y + " width " + width + " height=" + height);
    		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    		Graphics g = image.getGraphics();
        	Color transColor;
        	
        	// clear to transparent
   			transColor = new Color(255, 255, 255, 0);          		
        	g.setColor(transColor);
       		g.fillRect(0, 0, width, height);
       		int pos = 0;
    		// The stored rows run bottom to top, so the first stored row goes to yy = height - 1.
    		for(int yy = height - 1; yy >= 0; yy--) { // flip the image on y for easier decoding 
    			for(int xx = 0; xx < width; xx++) {
    				int colorindex = bits[pos] & 0xff;
    				if(colorindex != paletteIndexTransparent) {
    					g.setColor(palette[colorindex].getColor());
    					// A rectangle with zero width and height paints exactly one pixel.
    					g.drawRect(xx,  yy, 0, 0); // set a pixel 	
    				}
    				pos++;
       			}
    		}
            // Painted at the adjusted x with m_app as the image observer.
            m_draw.m_graphics.drawImage(image, x, y, transColor, m_app);   		    	
    	}
    }
    
    @Override
    public void finalize() {
    	// Drops the registry entry under this bitmap's key.
    	dict.remove(value);
    }
}
