/*
 * Posts form data to a single URL and reports the reply body to observers. execute first checks
 * the network; without it, observers get null at once. Otherwise onPrepared builds the HttpPost
 * from mUrl, and doInBackground turns a HashMap into form fields, expanding "|"-lists under the
 * array keys. It adds the stored authcode and the token when needed and returns the body of a 200
 * reply, or null. onFinish and onFailure both end in a notifyObservers call, which subclasses
 * reach after reshaping the result.
 */
package com.evlevo.m6park.accesser;

import android.util.Log;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class BaseAccesser extends MOBJAMAccesser 
	implements MOBJAMAccesser.Callback{
	/**
	 * A value stored under one of these keys is a "|"-separated list. doInBackground expands it
	 * into one form field per non-empty element, and all of those fields share the key name.
	 */
	public static final String	uids							= "uids[]";
	public static final String	touid							= "touid[]";
	public static final String	fuid							= "fuid[]";
	public static final String	fw_viewUid						= "fw_viewUid[]";
	
	final String		TAG		= "BaseAccesser";
	private static final int	TOKEN_REJECTED		= 410012;								// access token已经无效
	private static final boolean	DEBUG					= false;
	public static final String 	RESULT_OK = "RESULT_OK";
	public static final String 	RESULT_FAIL = "RESULT_FAIL";
	
	public String mUrl = "";
	
	/**
	 * The instance registers itself as the callback, so the no-network path in execute and
	 * onFailure both end in this class's onFinish, or in a subclass override of it.
	 */
	public BaseAccesser(String URL) {
		mUrl = URL;
		setCallback(this);
	}
	
	/**
	 * Takes effect only if called before onPrepared, because that is where mUrl becomes the
	 * HttpPost.
	 */
	public void setURL(String URL){
		mUrl = URL;
	}
	
	@Override
	public void execute(Object... params) {
		// With no network the request never starts. The user sees a toast and onFinish receives
		// null immediately, so observers are still notified exactly once.
		if(COM.isNetWorkAvailable()){
			super.execute(params);
		}else{
			ToastAPI.showShort(MyApp.getContext(), R.string.network_disable_msg);
			mCallback.onFinish(null);
		}
	}
	
	/**
	 * Example: key "uids[]" with value "12|34||56" adds uids[]=12, uids[]=34 and uids[]=56,
	 * skipping the empty segment. Nothing is added when name differs from key.
	 */
	public void createArray(List<NameValuePair> postdata,HashMap<String, String> node,String name,String key) throws UnsupportedEncodingException{
		if(name!=null && name.equals(key)){
			String[] listString = node.get(name).split("\\|");
			if(listString!=null && listString.length>0){
				int size = listString.length;
				for(int i=0;i<size;i++){
					if(!listString[i].equals("")){
				        postdata.add(new BasicNameValuePair(key, listString[i]));
					}
				}
			}
		}
	}
    @Override
	public Object doInBackground(Object... params) {
    	
    	// A missing or non-HashMap first argument returns null, the same value a failed request
    	// produces.
    	if(params == null || !(params[0] instanceof HashMap<?, ?>)) {
    		Log.e("BaseAccesser", "ERR params[0] not instanceof HashMap!!!");
    		return null;
    	}else{
    		boolean isE2boAuthCode = false;
	    	List<NameValuePair> postdata = new ArrayList<NameValuePair>();
	
	        @SuppressWarnings("unchecked")
	        HashMap<String, String> node = (HashMap<String, String>)params[0];
	        // only the keys are logged, values may hold the auth code
	        COM.LOGI("BaseAccesser", node.keySet().toString());
	        Set<String> set = node.keySet();
	        for (String name : set){
	        	String value = node.get(name);
	            if(name!=null && name.equals(uids)){
	            	try {
	            		createArray(postdata, node, name, uids);
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
	            	continue;
	            }
	            if(name!=null && name.equals(touid)){
	            	try {
	            		createArray(postdata, node, name, touid);
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
	            	continue;
	            }
	            if(name!=null && name.equals(fuid)){
	            	try {
	            		createArray(postdata, node, name, fuid);
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
	            	continue;
	            }
	            if(name!=null && name.equals(fw_viewUid)){
	            	try {
	            		createArray(postdata, node, name, fw_viewUid);
	    			} catch (UnsupportedEncodingException e) {
	    				e.printStackTrace();
	    			}
	            	continue;
	            }
	            
	            // Ordinary keys with a null or empty value are dropped. Because of this, an empty
	            // authcode does not count as supplied.
	            if (null == value || "".equals(value)) {
					continue;
				}
	
				// A non-empty authcode from the caller is sent as given. Otherwise the code stored
				// in SQLiteHelper is appended after the loop.
				if ("authcode".equals(name)) {
					isE2boAuthCode = true;
				}
				postdata.add(new BasicNameValuePair(name, value));
	        }
	
	        if(!isE2boAuthCode){
				SQLiteHelper db  = SQLiteHelper.getInstance(MyApp.getContext());
				String authCode = db.getAuthCode();
				postdata.add(new BasicNameValuePair("authcode", authCode));
			}
	        
	        // A token is added only when Settings holds a non-empty one.
	        String token = Settings.getInstance().getString(Settings.KEY_TOKEN);
	        if(token != null && token.length() > 0){
	        	postdata.add(new BasicNameValuePair("token", token));
	        }
	
	        String strResult = null;
	        DefaultHttpClient client = null;
	        try {
	        	final String charset="UTF-8";
	            HttpEntity entity = new UrlEncodedFormEntity(postdata, charset);
	
	            // This uses the HttpPost that onPrepared stored in mTask, so it relies on
	            // onPrepared having run first for this task.
	            mTask.mHttpPost.addHeader("charset", charset);
	            mTask.mHttpPost.setEntity(entity);

	        	HttpParams httpParameters = new BasicHttpParams();
	        	// Both the read timeout and the connect timeout are 30000 ms, i.e. 30 seconds.
	        	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
	        	HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);

	            client = new DefaultHttpClient(httpParameters);
	            HttpResponse httpResp = client.execute(mTask.mHttpPost);
	            int statusCode = httpResp.getStatusLine().getStatusCode();
	            // Only HTTP 200 yields a body. Any other status, or any of the exceptions caught
	            // below, leaves strResult null.
	            if(statusCode == HttpStatus.SC_OK) {
		            strResult = EntityUtils.toString(httpResp.getEntity());
	            } else {
	            	COM.LOGE("", "Error statusCode:" + statusCode + " Response:" + httpResp.getStatusLine().toString());
	            	// 失败后不需要返回任何String，返回NULL表示失败
	            }
	
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } finally {
	            // A new client is built on every call, so its connection manager is shut down here
	            // on every path, success or failure.
	            if (client != null) {
	                client.getConnectionManager().shutdown();
	            }
	        }
	        return strResult;
    	}
    }

	@Override
	public void onFailure(boolean isNetworkAvailable) {
		COM.LOGE(TAG, "onFailure isNetWorkOn:" + isNetworkAvailable + " mUrl:" + mUrl);
		// A failure reaches observers in the same form as a failed request: null.
		onFinish(null);
	}
	
	@Override
	public void onPrepared() {
		COM.LOGE(TAG, "onPrepared url:" + mUrl);
		mTask.mHttpPost = new HttpPost(mUrl);
	}

	@Override
	public void onFinish(Object result) {
		setChanged();
		notifyObservers(result);
		COM.LOGE(TAG, "BaseAccesser onFinish--");
	}

}
