/*
 * Holds styled text and merges with another text node into a new node.
 */
package com.evlevo.m6park.xhtmlparser.nod;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import com.evlevo.m6park.xhtmlparser.IllegalFormatException;

import org.xml.sax.SAXException;

public class TextNod extends Nod {

	private SpannableString mValue;

	public TextNod(CharSequence value) {
		super("text");
		mValue = new SpannableString(value);
	}

	@Override
	public Nod execute(Nod from) throws SAXException {
		Nod to = null;
		if (from instanceof TextNod) {
			CharSequence txtValue = ((TextNod)from).getValue();
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// This node's text comes first, e.g. "ab" executed with "cd" gives "abcd"; neither
			// node changes.
			ssb.append(mValue).append(txtValue);
			to = new TextNod(ssb);
		} else {
			// Any non-text node, null included, is rejected as a format error.
			throw new IllegalFormatException();
		}
		return to;
	}

	public SpannableString getValue() {
		return mValue;
	}

}
