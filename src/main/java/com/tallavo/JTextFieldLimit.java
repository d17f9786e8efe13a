package com.tallavo;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// document for a text field that takes no more than limit characters
public class JTextFieldLimit extends PlainDocument {
	private static final long serialVersionUID = 4387105238870512437L;
	private int limit;

	public JTextFieldLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
		if (str != null && getLength() + str.length() <= limit) {
			super.insertString(offset, str, attr);
		}
	}
}
