/*
 * Named node whose subclasses define execute, which takes another node and returns one.
 */
package com.evlevo.m6park.xhtmlparser.nod;

import org.xml.sax.SAXException;

public abstract class Nod {
	
	protected String mName;
	
	public Nod(String name){
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public abstract Nod execute(Nod from) throws SAXException;
}
