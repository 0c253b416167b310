/*
 * Base for element nodes: adds the element's SAX attributes to the node name.
 */
package com.evlevo.m6park.nod;

import org.xml.sax.Attributes;

public abstract class ElementNod extends Nod{

	protected Attributes mAttributes;
	
	public ElementNod(String name, Attributes attr) {
		super(name);
		
		mAttributes = attr;
	}

}
