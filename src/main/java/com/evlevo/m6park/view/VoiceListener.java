/*
 * Callback pair marking the start and end of voice input.
 */
package com.evlevo.m6park.view;

public interface VoiceListener {
	public void voiceStart();
	public void voiceEnd();
}
