/*
 * Text node holding a styled string. Executing it with another text node returns a new node with
 * the two values joined, this one first, so that text and spans from both are kept.
 */
package com.evlevo.m6park.nod;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.evlevo.m6park.xhtmlparser.IllegalFormatException;

import org.xml.sax.SAXException;

public class TextNod extends Nod{

	private SpannableString mValue;
	
	public TextNod(CharSequence text) {
		super("text");
		mValue = new SpannableString(text);
	}


	@Override
	public Nod execute(Nod child) throws SAXException {
		// Only another text node can be merged. Any other child raises IllegalFormatException.
		if(!(child instanceof TextNod)){
			throw new IllegalFormatException();
		}
		SpannableStringBuilder textStrBuilder = new SpannableStringBuilder();
		textStrBuilder.append(mValue).append(((TextNod)child).getValue());
		return new TextNod(textStrBuilder);
	}

	public SpannableString getValue() {
		return mValue;
	}

}
