/*
 * Sends one HTTP request on a background task and reports the response body to observers. The
 * request is either a plain GET to the stored URL or a multipart POST built from a
 * String-to-String map passed as the first execute parameter. execute checks the network first.
 * onPrepared creates the HttpGet or HttpPost on the shared mTask according to mbGet, and
 * doInBackground runs it, so onPrepared must come first. onFinish passes the body string, or null
 * on any failure, to notifyObservers. Map keys equal to the public field names decide whether a
 * value becomes a file part, several text parts, or a single text part.
 */
package com.evlevo.m6park.chat;

import android.util.Log;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.MyApp;
import com.evlevo.m6park.R;
import com.evlevo.m6park.Settings;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.MOBJAMAccesser;
import com.evlevo.m6park.utils.BitmapCache;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Registers itself as its own callback, so the overridden callback methods below handle this
 * accesser's prepare, finish and failure events.
 */
public class BaseSendFileAccesser extends MOBJAMAccesser implements MOBJAMAccesser.Callback
{
	final String TAG = "BaseSendFileAccesser";
	private static final boolean DEBUG = false;
	private static final int TOKEN_REJECTED = 410012;
	/**
	 * Chooses between GET and POST for the whole object; onPrepared copies it onto mTask and
	 * builds only the matching request.
	 */
	private boolean mbGet = false;
	/**
	 * Read only in onPrepared, so a setUrl call after the request has been built does not change
	 * that request.
	 */
	private String mUrl = "";
	public ArrayList<String> mImageList = new ArrayList<String>();

	public static final String RESULT_OK = "RESULT_OK";
	public static final String RESULT_FAIL = "RESULT_FAIL";
	
	// define for files and (optional)infos
	public static final String file        = "file";
	/**
	 * The value is a pipe-separated list of image paths, and each entry is uploaded as its own
	 * part named with imagesIndex.
	 */
	public static final String images      = "images[]";
    /**
     * The index is the entry's position in the split list, not a running count: "a||b" yields
     * images[0] and images[2], because the empty entry is skipped but still counted.
     */
    public static final String imagesIndex = "images[%d]";
	public static final String face        = "face";
	public static final String type_face   = "type_face";
	public static final String audio        = "audio";
	public static final String video        = "video";
	public static final String type_background  = "type_background";
	public static final String background = "background";

	//new define for chat 
	public static final String imagefile   = "imagefile";
	/**
	 * These three keys carry pipe-separated values, and createArray sends each piece as a repeated
	 * text part under the same name.
	 */
	public static final String uids        = "uids[]";
	public static final String touid       = "touid[]";
	/**
	 * Keys are matched against video_image and imagefile with endsWith, so any key ending in these
	 * words is sent under the bare name.
	 */
	public static final String video_image = "video_image";
	public static final String fw_viewUid  = "fw_viewUid[]";

	public BaseSendFileAccesser(boolean bGet,String url)
	{
		super();
		mbGet = bGet;
		// The URL can also be replaced later with setUrl, as long as that happens before
		// onPrepared builds the request.
		mUrl  = url;
		this.setCallback(this);
	}
	
	public void setUrl(String url)
	{
		mUrl = url;
	}
	
	@Override
	public void execute(Object... params) 
	{
		// With no network the task is never started: a toast is shown and onFailure(false) is
		// called, which ends in onFinish(null), so observers still get a null result.
		if(COM.isNetWorkAvailable())
		{
			 super.execute(params);
		}
		else
		{
			ToastAPI.showShort(MyApp.getContext(), R.string.network_disable_msg);
			mCallback.onFailure(false);
		}
	}

	/**
	 * <h6 color='blue'> 创建ARRAY </h6>
	 * 创建ARRAY
	 * @param multipartEntity
	 * @param map
	 * @param keyobj
	 * @param str
	 * @throws UnsupportedEncodingException
	 */
	public void createArray(MultipartEntity multipartEntity , HashMap<String, String> map , String keyobj , String str ) throws UnsupportedEncodingException
	{
		// Adds one text part named str for each non-empty piece of map.get(keyobj), so "12|34"
		// under uids[] gives two uids[] parts. Nothing is added when keyobj differs from str, and
		// keyobj must map to a non-null value.
		if(keyobj != null)
		{
			if(keyobj.equals(str))
			{
				// The pipe is escaped because split takes a regular expression; String.split also
				// drops trailing empty pieces.
				String value[] = map.get(keyobj).split("\\|");

				if(((value != null ? true : false) & (value.length > 0 ? true : false)))
				{
					int valueLength = value.length;
					for (int i = 0; i < valueLength; i++) 
					{
						if(!value[i].equals(""))
						{
							StringBody uid = new StringBody(value[i], Charset.forName("UTF-8"));
							multipartEntity.addPart(str, uid);
							COM.LOGE(TAG, "value" + uid);
						}
					}
				}
			}
		}
	}
	
	@Override
	public Object doInBackground(Object... params) 
	{
		if(mbGet)
		{
			HttpParams httpParameters = new BasicHttpParams();
			// The GET path uses 60-second timeouts for both reading and connecting.
			HttpConnectionParams.setSoTimeout(httpParameters, 60000);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			try 
			{
				HttpResponse response = client.execute(mTask.mHttpGet);
				// The body is always read, but it is returned only for status 200; any other
				// status or an exception falls through to return null.
				String strResult = EntityUtils.toString(response.getEntity());
				// an error page is a failure, not a result
				if (response.getStatusLine().getStatusCode() == 200)
					return strResult;
			} catch (Exception e)
			{
				COM.LOGE("", "e:" + e.toString());
			} finally {
				// Shuts down the connection manager on every path, including errors, so each
				// request releases its own client.
				client.getConnectionManager().shutdown();
			}
		}
		else
		{
			// The POST path needs a HashMap as params[0]; anything else is logged and the method
			// returns null.
			if((params != null)&&(params[0] instanceof HashMap))
			{
				DefaultHttpClient client = null;
				try 
				{
					MultipartEntity multipartEntity = new MultipartEntity();
					// Unchecked cast: every key and value in the map is assumed to be a String.
					HashMap<String, String> map = (HashMap<String, String>) params[0];

					COM.LOGI(TAG,map.toString());
					
					Set<String> keyset = map.keySet();
					Iterator<String> keys = keyset.iterator(); 
					
					// HashMap iteration order is unspecified, so parts are added in hash order,
					// not in the order the caller inserted them.
					while (keys.hasNext()) 
					{
						String key = keys.next(); 
						
						if((key!= null)&&key.equals(file))
						{
							String path = map.get(key);
							
							// The literal string "null" counts as no file, and a path to a file
							// that does not exist is also skipped without error.
							if(path != null&&!path.equals("null"))
							{
								File fileFaceImg = new File(path);
								if (fileFaceImg != null && fileFaceImg.exists())
								{
									FileBody bin = new FileBody(fileFaceImg);
									multipartEntity.addPart(file, bin);
								}
							}
							
						}
						else if( (key!= null)&&key.equals(face))
						{
							String path = map.get(key);
							
							if(path != null&&!path.equals("null"))
							{
								File fileFaceImg = new File(path);
								FileBody bin = new FileBody(fileFaceImg);
								multipartEntity.addPart(face, bin);
							}
							
						}
						else if((key!= null)&&key.equals(images))
						{
							String path = map.get(key);
							// The value must be non-null here, unlike in the file and face
							// branches.
							String value[] = path.split("\\|");
							
							if(((value != null ? true : false) & (value.length > 0 ? true : false)))
							{
								String tmp;
								int valueLength = value.length;
								for (int i = 0; i < valueLength; i++) 
								{
									if(!value[i].equals(""))
									{
										// The file uploaded is the one at the path
										// BitmapCache.getFileInSDPath returns for the entry, not
										// the path given in the map.
										tmp = BitmapCache.getFileInSDPath(value[i]);
										
										File _imageFile = new File(tmp);
										// compressed copy missing on SD card: create it first
										if(!_imageFile.exists())
										{
											COM.LOGE(TAG, "imageFile not exist, now compress it. " + tmp);
											BitmapCache.putBitmapInSDSmall(value[i]);
											_imageFile = new File(tmp);
										}
										FileBody bin = new FileBody(_imageFile);
										String strImages = String.format(imagesIndex,i);
										multipartEntity.addPart(strImages, bin);
										COM.LOGE(TAG, "newFileName:" + tmp + "images " + strImages);
									}
								}
							}
						}
						else if((key!= null)&&key.equals(touid))
						{
							createArray(multipartEntity , map , key  , touid );
						} 
						else if((key!= null)&&key.equals(uids))
						{
							createArray(multipartEntity , map , key  , uids );
						} 
						else if((key!= null)&&key.equals(fw_viewUid))
						{
							createArray(multipartEntity , map , key  , fw_viewUid );
						} 
						else if((key!= null)&&key.equals(type_face))
						{
							String path = map.get(key);
							
							if(path != null&&!path.equals("null"))
							{
								File fileFaceImg = new File(path);
								
								FileBody bin = new FileBody(fileFaceImg);
								
								// type_face sends a text part "type" with value "face" together
								// with the file under the face name.
								StringBody ok = new StringBody("face", Charset.forName("UTF-8"));
								multipartEntity.addPart("type", ok);
								multipartEntity.addPart(face, bin);
							}
						
						}
						else if((key!= null)&&key.equals(type_background))
						{
							String path = map.get(key);
							
							if(path != null&&!path.equals("null"))
							{
								File backgroundFile = new File(path);
								
								FileBody bin = new FileBody(backgroundFile);
								
								// type_background sends "type" with value "background", but the
								// file goes under the generic file part name.
								StringBody str = new StringBody("background", Charset.forName("UTF-8"));
								multipartEntity.addPart("type", str);
								
								multipartEntity.addPart(file, bin);
							}
						}
						
						else if((key != null )&&key.equals(audio))
						{
							String videoFile = map.get(key);
							// "-1" marks no file; the value itself must be non-null.
							if(!videoFile.equals("-1"))
							{
		
								File mVideoFile = new File(videoFile);
								
								FileBody videoFileBody = new FileBody(mVideoFile);
							
								multipartEntity.addPart(audio, videoFileBody);
							}
						}
						else if((key != null )&&key.equals(video))
						{
							String videoFile = map.get(key);
							
							if(!videoFile.equals("-1"))
							{
								File mVideoFile = new File(videoFile);
								
								FileBody videoFileBody = new FileBody(mVideoFile);
							
								multipartEntity.addPart(video, videoFileBody);
							}
						}
						//for chat new
						else if((key != null )&&key.endsWith(video_image))
						{
							String videoImage = map.get(key);
							// An empty string marks no image for both chat keys; a null value is
							// not handled here.
							if(!videoImage.equals(""))
							{
		
								File mVideoFile = new File(videoImage);
								
								FileBody fileBody = new FileBody(mVideoFile);
							
								multipartEntity.addPart(video_image, fileBody);
							}
						}
						//for chat new
						else if((key != null )&&key.endsWith(imagefile))
						{
							String imageFile = map.get(key);
							if(!imageFile.equals(""))
							{
		
								File mVideoFile = new File(imageFile);
								
								FileBody fileBody = new FileBody(mVideoFile);
							
								multipartEntity.addPart(imagefile, fileBody);
							}
						}						
						else
						{
							// Any other key becomes a text field; null or empty values are left
							// out.
							String strValue = map.get(key);
							if(strValue != null && !strValue.equals(""))
							{
								StringBody value = new StringBody(strValue, Charset.forName("UTF-8"));
								
								multipartEntity.addPart(key, value);
							}
						}
					}
					
					//Add auth code 
					String authCode = Settings.getAuthCode();
					StringBody auth_code = new StringBody(authCode, Charset.forName("UTF-8"));
					multipartEntity.addPart("authcode", auth_code);
					
					String myVersion = COM.getVersionName(MyApp.getContext());
					// Dots in the version name become underscores, so "2.3.1" is sent as "2_3_1".
					myVersion = myVersion.replace(".", "_");
					StringBody strStringJamV = new StringBody(myVersion, Charset.forName("UTF-8"));
					multipartEntity.addPart("jamv", strStringJamV);
					
					mTask.mHttpPost.addHeader("charset", "UTF-8");
					mTask.mHttpPost.setEntity(multipartEntity);
					HttpParams params2 = new BasicHttpParams();
					// Uploads allow 300000 ms for reading the response but only 30000 ms to
					// connect.
					HttpConnectionParams.setSoTimeout(params2, 300000);
					HttpConnectionParams.setConnectionTimeout(params2, 30000);
					client = new DefaultHttpClient(params2);
					HttpResponse response = client.execute(mTask.mHttpPost);
					// A non-200 status is only logged, and the method then returns null like any
					// other failure.
					if (response.getStatusLine().getStatusCode() == 200)
					{
						return EntityUtils.toString(response.getEntity());
					}
					else
					{
						int statusCode = response.getStatusLine().getStatusCode();
						COM.LOGE("",""
								+ "Error statusCode:" + statusCode
								+ " Response:"+ response.getStatusLine().toString());
					}
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// client is still null if an exception happened while building the entity, so
					// the check avoids a NullPointerException.
					if (client != null) {
						client.getConnectionManager().shutdown();
					}
				}
			}
			else
			{
				Log.e(TAG,"ERR params[0] not instanceof HashMap!!!");
			}
		}
		return null;
	}
	
	@Override
	public void onFailure(boolean isNetworkAvailable)
	{
		// Failure is turned into a normal finish with a null result, so observers only need one
		// path.
		onFinish(null);
	}
	
	@Override
	public void onFinish(Object result) 
	{
		COM.LOGE(TAG, "BaseAccesser onFinish++ result:" + result);
		setChanged();
		// Observers get the raw response string, or null when the request failed or the network
		// was down.
		notifyObservers(result);
		COM.LOGE(TAG, "BaseAccesser onFinish--");
	}
	
	@Override
	public void onPrepared() 
	{
		// mTask.mbGet is set before the request is created, so the task and doInBackground agree
		// on which request field is filled.
		mTask.mbGet = mbGet;
		
		COM.LOGE(TAG, "onPrepared url:" + mUrl);
		
		if(mbGet)
		{
			mTask.mHttpGet = new HttpGet(mUrl);
		}
		else
		{
			mTask.mHttpPost = new HttpPost(mUrl);
		}
	}
}
