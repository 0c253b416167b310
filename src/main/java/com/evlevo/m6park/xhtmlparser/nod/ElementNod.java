/*
 * Base for element nodes, keeping the SAX attributes passed at construction.
 */
package com.evlevo.m6park.xhtmlparser.nod;

import org.xml.sax.Attributes;

public abstract class ElementNod extends Nod {

	protected Attributes mAttributes;

	public ElementNod(String name, Attributes attributes) {
		super(name);
		mAttributes = attributes;
	}

}
