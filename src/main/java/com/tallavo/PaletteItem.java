package com.tallavo;

import java.awt.Color;

/**
 * Channels are stored as signed Java bytes; mask with 0xFF before using them as 0 to 255.
 */
public class PaletteItem {
	public byte red;
	public byte green;
	public byte blue;
	public byte alpha;

	public PaletteItem(byte red, byte green, byte blue, byte alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (obj == null || getClass() != obj.getClass())
            return false;

        PaletteItem p = (PaletteItem) obj;

		// Alpha takes part in equality here.
		if (red == p.red && green == p.green && blue == p.blue && alpha == p.alpha) {
	            return true;
		} else {
	            return false;
		}
	}

	/**
	 * Alpha is ignored. 200 and 203 both give 50 and match, but 203 and 204 give 50 and 51 and do
	 * not.
	 */
	public boolean equals18bit(PaletteItem p) {
		// compare at 6 bits per colour, so the colour need not be 
		// an exact match to that in the image
		
		// convert to unsigned
		int r = red & 0xFF;

		// only want 6 bits, so divide by 4
		r = r /4;
		
		// convert to unsigned
		int g = green & 0xFF;

		// only want 6 bits, so divide by 4
		g = g /4;

		// convert to unsigned
		int b = blue & 0xFF;

		// only want 6 bits, so divide by 4
		b = b /4;



		// convert to unsigned
		int r2 = p.red & 0xFF;

		// only want 6 bits, so divide by 4
		r2 = r2 /4;
		
		// convert to unsigned
		int g2 = p.green & 0xFF;

		// only want 6 bits, so divide by 4
		g2 = g2 /4;

		// convert to unsigned
		int b2 = p.blue & 0xFF;

		// only want 6 bits, so divide by 4
		b2 = b2 /4;


		if (r == r2 && g == g2 && b == b2) {
	            return true;
		} else {
	            return false;
		}
	}

	public Color getColor() {

		// convert to unsigned
		int r = red & 0xFF;

		// convert to unsigned
		int g = green & 0xFF;

		// convert to unsigned
		int b = blue & 0xFF;

		// Alpha is dropped, so the Color is always opaque.
		return new Color(r, g, b);
	}


}
