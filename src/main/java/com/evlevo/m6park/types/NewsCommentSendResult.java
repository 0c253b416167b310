/*
 * Outcome of sending a comment. isSuccess starts false, and mResultString holds any result text.
 */
package com.evlevo.m6park.types;

import java.io.Serializable;

public class NewsCommentSendResult  implements Serializable{
	public boolean isSuccess;
	public String mResultString;
	
	public NewsCommentSendResult(){
		isSuccess = false;
	}
}
