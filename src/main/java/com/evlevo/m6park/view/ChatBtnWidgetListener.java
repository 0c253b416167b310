/*
 * Abstract callback set for a chat input widget. Subclasses must handle the voice, location,
 * emotion, more, edit, image, camera, text and gift events, while emotionDisplay and emotionHide
 * default to doing nothing.
 */
package com.evlevo.m6park.view;

import com.evlevo.m6park.types.LatLng;

public abstract class ChatBtnWidgetListener {
	public abstract void voiceStart();

	public abstract void voiceEnd(String output, int voice_type);

	public abstract void getLoc(String address, LatLng latLng);

	public abstract void showEmotion();

	public abstract void showMore();

	public void emotionDisplay(int height) {
	}

	public void emotionHide(int height) {
	}

	public abstract void editClick();

	public abstract void imageEnd(String fileName);

	public abstract void cameraEnd(String fileName);

	public abstract void textEnd(String string);

	public abstract void giftClick();
	
}
