/*
 * A BaseResult that also holds a ChatMessage named msg.
 */
package com.evlevo.m6park.types;

public class GetMessageResult extends BaseResult{
    
    ChatMessage msg;
    
    public GetMessageResult(boolean bValue) {
        super(bValue);
    }
}
