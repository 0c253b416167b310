/*
 * Builds share requests and sends them to the Weibo client through the Weibo share SDK. sendWebMSG
 * sets the text to the title plus the share link and attaches one image. For a network image it
 * uses the SD-card cache, or else starts a download behind a progress dialog and returns; the
 * download listener then builds and sends the request. The fields title, weburl and task carry
 * that pending download's state between sendWebMSG, the listener and the dialog's dismiss
 * listener. sendTextMSG sends a single text-only message instead of a multi-message.
 */
package com.evlevo.m6park.sharetoWX;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.BitmapDownloadTask;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.DownloadTask;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * 發送微博
 */
public class SendMSGToWB {

    /**
     * 微博Activity.
     */
    private Activity context = null;

    /**
     * 发送微博接口实例
     */
    IWeiboShareAPI mWeiboShareAPI = null;

    /**
     * 分享的图片下载任务
     */
    BitmapDownloadTask task;
    String description;
    /**
     * Set only when sendWebMSG starts a download and read by onFinish, so a second download
     * started before the first ends overwrites them.
     */
    String title;
    String weburl;

    /**
     * Runs when the BitmapDownloadTask started by sendWebMSG ends, and completes the request that
     * sendWebMSG left unsent.
     */
    DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {

        @Override
        public void onFinish(String url, byte[] data) {
            DialogAPI.hideProgressDialog();

            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            // Text is the title plus the share link kept by sendWebMSG.
            textObject.text = title + " " + weburl;
            weiboMessage.textObject = textObject;

            ImageObject imageObject = new ImageObject();
            // Null data also arrives from onError, so a failed download sends the launcher icon
            // just as an empty one does.
            if (data == null || data.length == 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                imageObject.setImageObject(bitmap);
            } else {

                Bitmap bitmap = COM.BitmapByteArrayToSmallBitmap(data);
                // If the bytes cannot be decoded into a bitmap, the launcher icon is used, so the
                // message always carries an image.
                if (bitmap != null) {
                    imageObject.setImageObject(bitmap);
                } else {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                    imageObject.setImageObject(bitmap);
                }
            }

            weiboMessage.imageObject = imageObject;

            SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
            // The transaction id is the current time in milliseconds, so requests made in
            // different milliseconds get different ids.
            request.transaction = String.valueOf(System.currentTimeMillis());
            request.multiMessage = weiboMessage;

            if (mWeiboShareAPI != null) {
                mWeiboShareAPI.sendRequest(request);
            }
        }

        // A failed download is sent like an empty one, with the launcher icon. A download
        // cancelled by dismissing the dialog (task cleared) sends nothing.
        @Override
        public void onError(String url, Exception e) {
            if (task != null) {
                onFinish(url, null);
            }
        }
    };

    /**
     * 取消图片下载的监听
     */
    DialogInterface.OnDismissListener cancelListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface arg0) {
            // Clearing task here is what makes onError skip sending after a user cancel.
            if (task != null) {
                task.cancel();
                task = null;
            }
        }
    };

    /**
     * 构造
     *
     * @param context 上下文
     */
    public SendMSGToWB(Activity context) {
        this.context = context;
        if (null == mWeiboShareAPI) {
            // Creates the share API for this activity, so a later register or send needs no setup
            // of its own.
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
    }

    /**
     * 注册到微博
     */
    public void register() {
        if (null == mWeiboShareAPI) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        // Registers this app with the Weibo client, creating the API first if it is missing.
        mWeiboShareAPI.registerApp();
    }

    /**
     * Returns the share API and creates it on first use when it is missing.
     */
    public IWeiboShareAPI getAPI() {
        if (null == mWeiboShareAPI) {
            mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        }
        return mWeiboShareAPI;
    }

    /**
     * 发送多媒体消息
     * 图文混排消息请使用以下方法，图片+文字，or 视频+文字
     *
     * @param title       标题
     * @param description 内容
     * @param imgUrl      图片地址
     * @param thumBytes   缩略图数据
     * @param link        图片是否为网络地址
     * @param sharelink   分享的链接
     */
    public void sendWebMSG(String title, String description, String imgUrl, byte[] thumBytes, boolean link, String sharelink) {
        // A null title or a null share link sends nothing, because the text needs both.
        if (title == null || sharelink == null) {
            return;
        }
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (title != null) {
            TextObject textObject = new TextObject();
            textObject.text = title + " " + sharelink;
            weiboMessage.textObject = textObject;
        }

        //图片为网络地址时先查本地缓存，没有则下载后再发送
        if (link) {
            // The cache is keyed by the image URL; on a hit the image is attached now and sending
            // happens right away.
            Bitmap data = BitmapCache.getBitmapFromSD(imgUrl);
            if (data == null) {
                this.title = title;
                this.weburl = sharelink;
                // The download is set up before the dialog exists, so a dismiss always finds the
                // task to cancel.
                task = new BitmapDownloadTask(imgUrl, null);
                task.addListener(mDownloadListener);
                DialogAPI.ProgressDialog(context, context, 0, false);
                // Dismissing the progress dialog cancels the pending download. The download starts
                // after, since its end hides the dialog.
                DialogAPI.mProgressDialog.setOnDismissListener(cancelListener);
                task.start();
                // Returns without sending; mDownloadListener sends the request once the image
                // arrives or fails.
                return;
            } else {
                ImageObject imageObject = new ImageObject();
                imageObject.setImageObject(data);
                weiboMessage.imageObject = imageObject;
            }

        } else {
            ImageObject imageObject = new ImageObject();
            // Local image data: empty or missing bytes fall back to the launcher icon.
            if (thumBytes == null || thumBytes.length == 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                imageObject.setImageObject(bitmap);
            } else {

                Bitmap bitmap = COM.BitmapByteArrayToSmallBitmap(thumBytes);
                if (bitmap != null) {
                	imageObject.setImageObject(bitmap);
                    weiboMessage.imageObject = imageObject;
                } else {
                	bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                	imageObject.setImageObject(bitmap);
                }
            }
            weiboMessage.imageObject = imageObject;
        }


        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        if (mWeiboShareAPI != null) {
            mWeiboShareAPI.sendRequest(request);
        }
    }


    /**
     * 发送纯文本消息
     *
     * @param title       标题
     */
    public void sendTextMSG(String title) {
        if (title == null) {
            return;
        }
        // A WeiboMessage holds one media object, here only the text, unlike the multi-message used
        // for text plus image.
        WeiboMessage weiboMessage = new WeiboMessage();
        
        TextObject textObject = new TextObject();
        textObject.text = title;
        weiboMessage.mediaObject = textObject;

        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        if (mWeiboShareAPI != null) {
            mWeiboShareAPI.sendRequest(request);
        }
    }


}
