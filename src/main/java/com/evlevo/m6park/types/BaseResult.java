/*
 * Carries result text and a success flag set at construction.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class BaseResult implements Serializable{
    
    public String mResultString;
	
	public boolean mSuccess = false;
	
	public BaseResult(boolean bValue) {
		mSuccess = bValue;
	}
	
}
