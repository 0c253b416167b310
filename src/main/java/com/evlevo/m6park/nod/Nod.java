/*
 * Named node whose subclasses combine with a child node through execute and return the resulting
 * node.
 */
package com.evlevo.m6park.nod;

import org.xml.sax.SAXException;

public abstract class Nod {

	protected String mName;
	
	
	public Nod(String name) {
		mName = name;		
	}

	public String getName() {
		return mName;
	}

	public abstract Nod execute(Nod child) throws SAXException;

}
