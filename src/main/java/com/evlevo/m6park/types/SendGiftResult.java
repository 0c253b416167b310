/*
 * BaseResult subtype for a gift send, passing its boolean straight to the parent constructor.
 */
package com.evlevo.m6park.types;

public class SendGiftResult extends BaseResult {

	public SendGiftResult(boolean bValue) {
		super(bValue);
	}
}
