/*
 * Serves two kinds of launch. From the app it carries a ShareStruct, and the three buttons share
 * it to a WeChat chat, the WeChat timeline or Sina Weibo. From WeChat it carries a share result,
 * which handleIntent turns into an onResp call. Each completed path shows a toast and closes the
 * screen.
 */
package com.evlevo.m6park.wxapi;

import android.view.View;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.sharetoWX.SendMSGToWB;
import com.evlevo.m6park.sharetoWX.ShareStruct;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 分享文章：选择微信好友、微信朋友圈或新浪微博（INTENT_SHARE 为 ShareStruct）；
 * 微信分享后也回到这里（onResp）
 */
public class WXEntryActivity extends BaseActivity implements View.OnClickListener, IWXAPIEventHandler {
	static final String APP_ID = "YOUR_WEIXIN_APP_ID";

	IWXAPI api;
	ShareStruct mShareStruct;

	@Override
	public int initContentView() {
		setContentView(R.layout.share_to_other_app);
		// All three share paths read the title, description, thumbnail and link from this struct.
		mShareStruct = (ShareStruct) getIntent().getSerializableExtra("INTENT_SHARE");
		return 0;
	}

	@Override
	public void initParams() {
		api = WXAPIFactory.createWXAPI(this, APP_ID, false);
		// The app id is registered before any request is sent.
		api.registerApp(APP_ID);
		findViewById(R.id.wechat).setOnClickListener(this);
		findViewById(R.id.friends).setOnClickListener(this);
		findViewById(R.id.sina).setOnClickListener(this);
		// 微信分享的结果
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wechat:
			shareToWeiXin(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.friends:
			shareToWeiXin(SendMessageToWX.Req.WXSceneTimeline);
			break;
		case R.id.sina:
			SendMSGToWB sendMSGToWB = new SendMSGToWB(this);
			// register() must come before sendWebMSG; the screen then closes at once, without
			// waiting for a Weibo result.
			sendMSGToWB.register();
			sendMSGToWB.sendWebMSG(mShareStruct.title, mShareStruct.description, mShareStruct.imgUrl,
					mShareStruct.thumbBmpBytes, mShareStruct.isurl, mShareStruct.webUrl);
			ToastAPI.showShort(this, R.string.share_ok);
			finish();
			break;
		}
	}

	// 网页消息：标题、描述、缩略图、链接
	public void shareToWeiXin(int scene) {
		// Without WeChat only a toast appears, and the screen stays open for another choice.
		if (!api.isWXAppInstalled()) {
			ToastAPI.showShort(this, R.string.noapp);
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = mShareStruct.webUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mShareStruct.title;
		msg.description = mShareStruct.description;
		msg.thumbData = mShareStruct.thumbBmpBytes;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as this request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		// True only means WeChat accepted the request; the outcome arrives later through onResp.
		// On false the screen stays open.
		if (api.sendReq(req)) {
			ToastAPI.showShort(this, R.string.share_ok);
			finish();
		} else {
			ToastAPI.showShort(this, R.string.errcode_false);
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any code other than success or user cancel is shown as a failure, and every result
		// closes the screen.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			ToastAPI.showShort(this, R.string.errcode_success);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			ToastAPI.showShort(this, R.string.errcode_cancel);
			break;
		default:
			ToastAPI.showShort(this, R.string.errcode_false);
			break;
		}
		finish();
	}
}
