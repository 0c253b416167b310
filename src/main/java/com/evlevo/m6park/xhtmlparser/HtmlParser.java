/*
 * parseText wraps the text in a root element and runs a SAX parser with this object as the
 * handler. The callbacks build the result on mStack, whose bottom is always the text so far and
 * whose top, inside an img, is that img. Each text run goes to the top node's execute; closing an
 * img turns it into a text piece handed to the node beneath. Because the input is parsed as XML,
 * text with a bare < or & is malformed, and parseText returns null.
 */
package com.evlevo.m6park.xhtmlparser;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.evlevo.m6park.xhtmlparser.nod.ElementNod;
import com.evlevo.m6park.xhtmlparser.nod.Nod;
import com.evlevo.m6park.xhtmlparser.nod.TextNod;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

/**
 * Turns text in the form EmotionUtils writes, plain text with <img>name</img> parts, into a
 * Spannable where each img part is its name under an ImageSpan of the getter's drawable (a name
 * with no drawable stays plain text). The text is read with SAX inside a root element; the stack
 * holds the text so far and the img being read.
 */
public class HtmlParser extends DefaultHandler {

	private static final String ROOT = "body";
	private static final String IMG = "img";

	private ResourceImageGetter mImageGetter;
	private Stack<Nod> mStack;
	private boolean mRootOpen;

	public HtmlParser(ResourceImageGetter imageGetter) {
		mImageGetter = imageGetter;
	}

	/**
	 * Returns null for malformed text: broken markup, an element other than img, or an img
	 * inside an img.
	 */
	public Spannable parseText(String text) {
		// Per-call state lives in fields, so one parser can be reused, but not by two calls at
		// once.
		mStack = new Stack<Nod>();
		mStack.push(new TextNod(""));
		mRootOpen = false;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(
					new InputSource(new StringReader("<" + ROOT + ">" + text + "</" + ROOT + ">")), this);
		} catch (Exception e) {
			return null;
		}
		// After a well-formed parse every img is closed, so the node left is the bottom text. For
		// example, "a<img>x</img>b" ends as a, then x under its image, then b.
		return ((TextNod) mStack.pop()).getValue();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// The first element is the root parseText wraps around the text.
		if (!mRootOpen) {
			mRootOpen = true;
			return;
		}
		if (!IMG.equals(qName) || mStack.peek() instanceof ImgNod) {
			throw new IllegalFormatException("<" + qName + ">");
		}
		mStack.push(new ImgNod(qName, attributes));
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text run into several calls; each goes to the top node, so an img name
		// split in two still joins in mSource.
		Nod top = mStack.pop();
		mStack.push(top.execute(new TextNod(new String(ch, start, length))));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Closing the root changes nothing, since the top is then the bottom text.
		if (mStack.peek() instanceof ImgNod) {
			TextNod image = ((ImgNod) mStack.pop()).toTextNod();
			Nod parent = mStack.pop();
			mStack.push(parent.execute(image));
		}
	}

	/**
	 * An img element; text joined to it is the drawable's name.
	 */
	private class ImgNod extends ElementNod {

		private StringBuilder mSource = new StringBuilder();

		public ImgNod(String name, Attributes attributes) {
			super(name, attributes);
		}

		@Override
		public Nod execute(Nod from) throws SAXException {
			// Only text may join an img; anything else makes the parse fail.
			if (!(from instanceof TextNod)) {
				throw new IllegalFormatException();
			}
			mSource.append(((TextNod) from).getValue());
			return this;
		}

		TextNod toTextNod() {
			String source = mSource.toString();
			SpannableString value = new SpannableString(source);
			// A name the getter has no drawable for stays as plain text.
			Drawable d = mImageGetter.getDrawable(source);
			if (d != null) {
				value.setSpan(new ImageSpan(d), 0, source.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return new TextNod(value);
		}
	}
}
