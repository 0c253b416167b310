/*
 * Send outcome that also carries the server's raw status string.
 */
package com.evlevo.m6park.chat;

import com.evlevo.m6park.types.BaseResult;

public class SendMessageResult extends BaseResult {
	public SendMessageResult(boolean bValue) {
		super(bValue);
	}

	public String status;
}
