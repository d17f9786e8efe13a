/*
 * Holds the graphics target and the applet that drawing shares, a current position, and the text
 * and background colours. The setters store the four components and build an opaque AWT Color from
 * the red, green and blue values; alpha is kept only in its field.
 */
package com.tallavo;

import java.awt.Color;
import java.awt.Graphics;

public class Draw825 {
	Graphics m_graphics;
	public int m_x;
	public int m_y;
	int m_nTextAlpha;
	int m_nTextRed;
	int m_nTextGrn;
	int m_nTextBlue;
	int m_nBkAlpha;
	int m_nBkRed;
	int m_nBkGrn;
	int m_nBkBlue;
	public Color m_colorText;
	public Color m_colorBk;
	DspApplet m_app;
	
	public Draw825(Graphics graphics, DspApplet app) {
		m_graphics = graphics;
		m_app = app;
		m_x = 0;
		m_y = 0;
		m_colorBk = Color.black;
		m_colorText = Color.green;		
	}
	
	public void SetTextColor(int alpha, int red, int green, int blue) {
	   	m_nTextAlpha = alpha;
        m_nTextRed = red;
        m_nTextGrn = green;
        m_nTextBlue = blue;
        // new Color throws IllegalArgumentException when a component lies outside 0 to 255.
        m_colorText =  new Color(red, green, blue);		
	}

	public void SetBkColor(int alpha, int red, int green, int blue) {
		m_nBkAlpha = alpha;
        m_nBkRed = red;
        m_nBkGrn = green;
        m_nBkBlue = blue;
		m_colorBk =  new Color(red, green, blue);				
	}
}
