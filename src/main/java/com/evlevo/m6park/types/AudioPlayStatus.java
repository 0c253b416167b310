/*
 * Mutable playback state for one audio item: its URL, position (starting at -1), content, status
 * among three constants, an ownership flag and the chat ViewHolder showing it.
 */
package com.evlevo.m6park.types;

import com.evlevo.m6park.chat.ChatActivity;

/**
 * 播放状态类
 */
public class AudioPlayStatus {
	public static final int STATUS_NORMAL = 0; 			// 等待播放
	public static final int STATUS_LOADING = 1; 		// 加载中
	public static final int STATUS_PLAYING = 2; 		// 播放中

	public String mUrl = "";
	public int mPos = -1; 								// 当前需要播放的音频位置
	public String mContent = "";
	public int mStatus = STATUS_NORMAL; 				// 当前播放状态
	public boolean mMy;  								// 是否是自己的音频
	public ChatActivity.ChatMessageAdapter.ViewHolder mHolder; 	// 当前播放音频View的ViewHolder
}
