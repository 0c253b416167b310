/*
 * Builds a forum thread from a stack of blocks, each an EditText above an image grid, kept in
 * parallel maps keyed by the block index, which is also the block view's id. Images picked from
 * the camera or album are decoded by tasks, added to the current block's list as uploading, and
 * uploaded one at a time. Each upload response marks the matching images uploaded, records their
 * URL and starts the next pending image. Posting joins the block text and uploaded image URLs into
 * one string, sent with the title and board id. The same update callback handles the post response
 * by opening the new thread.
 */
package com.evlevo.m6park.postThread;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.accesser.PostThreadAccesser;
import com.evlevo.m6park.accesser.UploadImgAccesser;
import com.evlevo.m6park.forum.ForumDetailActivity;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.types.DecodeBitmapResult;
import com.evlevo.m6park.types.ImageType;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.utils.tasks.DecodeMultipleSmallBitmapTask;
import com.evlevo.m6park.utils.tasks.DecodeSmallBitmapTask;
import com.evlevo.m6park.view.DiaryImgAdapter;
import com.evlevo.m6park.widget.ChooseAlbumActivity;
import com.evlevo.m6park.widget.DeletePhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class PostThreadActivity extends BaseActivity implements View.OnClickListener {
	LinearLayout cancel;
	Button btnPost;
	EditText content;
	String title;
	Activity context;
	TextView postthread_title;
	EditText titleView;
	LinearLayout backLayout;
	PostThreadAccesser mAccesser;
	UploadImgAccesser mUploadAccesser;
	/**
	 * Image list of each block, keyed by block index. The block's DiaryImgAdapter holds the same
	 * list object, so lists are changed in place.
	 */
	public HashMap<Integer, ArrayList> ImgListMap = new HashMap<Integer, ArrayList>();
	public HashMap<Integer, DiaryImgAdapter> adapterMap = new HashMap<Integer, DiaryImgAdapter>();
	public HashMap<Integer, LinearLayout> layoutHashMap = new HashMap<Integer, LinearLayout>();
	public HashMap<Integer, EditText> editTextHashMap = new HashMap<Integer, EditText>();
	/**
	 * Maps a local image path to the URL returned by its upload. It is filled in update and read
	 * by getContent.
	 */
	public HashMap<String, String> localToNetMap = new HashMap<String, String>();
	private LayoutInflater inflater;
	String bbsid;
	DiaryImgAdapter mAdapter;
	String mBitmapFilePath, mCameraPhotoPath;
	public static final String IMAGEFILELIST = "IMAGEFILELIST";
	/**
	 * Index of the block whose grid or text was touched last. Decoded images and DeletePhoto
	 * results are applied to this block.
	 */
	int position = 0;
	/**
	 * Number of blocks currently shown. Block removal never lets it drop below one.
	 */
	int total = 0;
	/**
	 * One past the highest block index ever created. Removed indices leave gaps, so loops over
	 * 0..maxPoz-1 must skip missing entries.
	 */
	int maxPoz = 0;
	boolean photogalary = false;
	boolean onceTime = true;
	ArrayList<ImageType> mImageFileNameList = new ArrayList<ImageType>();
	/**
	 * True while an upload is in flight. uploadIMG ignores calls until update clears it, so only
	 * one image uploads at a time.
	 */
	boolean uploading = false;
	/**
	 * Block index of the image being uploaded, used by update to find which list to mark.
	 */
	public int uploadingPosition;
	public static final int IMG_UPLOADING = 0;
	public static final int IMG_UPLOADED = 1;
	public static final int IMG_FAILED = 2;
	
	public static final int NONE = 0;
	/**
	 * Request codes for startActivityForResult. DeletePhoto results come back under the literal
	 * code 97.
	 */
	public static final int PHOTOPZ = 2; // 拍照
	public static final int PHOTOXC = 3; // 相册
	public static final int MULTIPLE_PIC = 4; // 多选图
	


	@Override
	public void initParams() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		inflater = getLayoutInflater();
		backLayout = (LinearLayout) findViewById(R.id.layout_back);
		postthread_title = (TextView) findViewById(R.id.postthread_title);
		btnPost = (Button) findViewById(R.id.layoutShare);
		btnPost.setOnClickListener(this);
		String temptitle = getResources().getString(R.string.PostThread_title);
		postthread_title.setText(String.format(temptitle, title));
		titleView = (EditText) findViewById(R.id.thread_title);
		cancel = (LinearLayout) findViewById(R.id.layoutArrowback);
		cancel.setOnClickListener(this);
		// Creates block 0. addMoreView itself sets maxPoz to count + 1, which also gives 1 here.
		addMoreView(maxPoz++);
	}
	

	@Override
	public int initContentView() {
		// Reads title and bbsid from the intent extras. onCreate formats title into the header,
		// and posting sends bbsid.
		getBundle();
		this.setContentView(R.layout.layout_post_thread);
		return 0;
	}
	
	/**
	 * 此Activity获取Bundle参数
	 */
	public void getBundle() {
		Intent intent = this.getIntent();
		title = intent.getStringExtra("INTENT_OBJ");
		bbsid = intent.getStringExtra("bbsid");
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutShare:
			// Checks that the content and the trimmed title are both non-empty. Otherwise it only
			// shows a toast.
			if (!(editTextHashMap.size() == 0 && ImgListMap.size() == 0)) {
				String content = getContent();
				String title = titleView.getText().toString().trim();
				if (content != null && !content.equals("") && !title.equals("")) {
					mAccesser = new PostThreadAccesser(false);
					mAccesser.addObserver(this);
					mAccesser.start(content, bbsid, title);
					DialogAPI.ProgressDialog(context, context, R.string.creatediary_toast, true);
				} else {
					ToastAPI.showShort(context, R.string.postthread_toast_nocontent);
				}
			} 
			break;
		case R.id.layoutArrowback:
			// Asks for confirmation only when there is content. With empty content the back arrow
			// does nothing, unlike onBackPressed, which finishes.
			if (!getContent().equals(""))
			{
				BidListener mBidlistener = new BidListener();
				DialogAPI.DialogTwoButton(context, null, mBidlistener, 0, R.string.createcancle_content,
						R.string.createcancle_cancle, R.string.createcancle_ok);
			}
			break;
		}
	}

	/**
	 * 获取当前发帖内容String
	 */
	public String getContent() {
		String content = "";
		// Walks the blocks in index order, adding each block's text and then an [img]url[/img] tag
		// for each uploaded image. Example: block 0 with text "Hi" and one uploaded image mapped
		// to u gives "Hi[img]u[/img]". Images still uploading or failed are left out.
		for (int i = 0; i < maxPoz; i++) {
			TextView tempview = editTextHashMap.get(i);
			if (tempview != null) {
				String text = tempview.getText().toString();
				if (text != null && !text.equals(""))
					content += text;
			}
			ArrayList<ImageType> imgArray = ImgListMap.get(i);
			if (imgArray != null) {
				int len = imgArray.size();
				for (int j = 0; j < len; j++) {
					if (imgArray.get(j).getType() == IMG_UPLOADED) {
						String local = imgArray.get(j).getPath();
						String url = localToNetMap.get(local);
						content += "[img]" + url + "[/img]";
					}
				}
			}
		}
		return content;
	}
	

	/**
	 * 接收相册/自拍的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick returns before any block is changed, and also skips
		// super.onActivityResult.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == PHOTOPZ) {
			// Rebuilds the file path from the camera folder and the name saved when the camera was
			// launched. That name survives recreation through the saved instance state.
			if (mCameraPhotoPath != null) {
				mBitmapFilePath = COM.FOLDER_CAMERA_PHOTO_NAME + mCameraPhotoPath;
				addImageFile(mBitmapFilePath);
			} else if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else if (requestCode == 97) {
			// Result from DeletePhoto. The block's list is cleared and refilled from "listfromdel"
			// instead of being replaced, so the adapter still bound to that list sees the change.
			mImageFileNameList = ImgListMap.get(position);
			DiaryImgAdapter mAdapter = adapterMap.get(position);
			if (mImageFileNameList != null) {
				mImageFileNameList.clear();
			} else {
				mImageFileNameList = new ArrayList<ImageType>();
			}
			ArrayList<ImageType> tempList = (ArrayList<ImageType>) data.getSerializableExtra("listfromdel");
			mImageFileNameList.addAll(tempList);
			if (mImageFileNameList.size() > 0) {
				ImgListMap.put(position, mImageFileNameList);
			} else {
				EditText text = editTextHashMap.get(position);
				String temp = text.getText().toString();
				if (temp != null && !temp.trim().equals("")) {
					ArrayList<String> tempList1 = ImgListMap.get(position);
					tempList1.clear();

					ImgListMap.put(position, tempList1);
				} else {
					if (total > 1) {
						total--;
						backLayout.removeView(layoutHashMap.get(position));
						ImgListMap.remove(position);
						layoutHashMap.remove(position);
						adapterMap.remove(position);
						editTextHashMap.remove(position);
					} else {
						total = 1;
					}
				}
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else if(requestCode == MULTIPLE_PIC && resultCode==RESULT_OK && data!=null){
			// Paths chosen in ChooseAlbumActivity arrive under "INTENT_PIC_ARRAY" and are decoded
			// as one batch.
			ArrayList<String> tempArray = data.getStringArrayListExtra("INTENT_PIC_ARRAY");
			this.addImageFile(tempArray);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 自拍组件调用，添加单个图片并开启异步处理图片任务
	 */
	public void addImageFile(String filePath) {
		if (filePath != null) {
			// The decoded result reaches mBitmapObserver, which adds the image to the current
			// block and starts its upload.
			DecodeSmallBitmapTask task = new DecodeSmallBitmapTask(filePath);
			task.percent = 70;
			task.addObserver(mBitmapObserver);
			task.execute();
		}
	}
	
	/**
	 * 创建多选图片组件调用，添加批量图片并开启异步处理图片任务
	 */
	public void addImageFile(ArrayList<String> filePath) {
		if (filePath != null) {
			DecodeMultipleSmallBitmapTask task = new DecodeMultipleSmallBitmapTask("");
			task.percent = 70;
			task.addObserver(mBitmapObserver);
			task.execute(filePath);
		}
	}
	
	/**
	 * 相册、自拍添加图片observer
	 * 图片处理结束后调用接口上传附件
	 */
	Observer mBitmapObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Uses the list and adapter of the current block, so results apply to whichever block
			// position names when they arrive. A single result carries one file name, and a batch
			// result is a list of paths.
			mImageFileNameList = ImgListMap.get(position);
			DiaryImgAdapter mAdapter = adapterMap.get(position);
			if (data != null && data instanceof DecodeBitmapResult) {
				DecodeBitmapResult result = (DecodeBitmapResult) data;
				String newFilePath = result.fileName;
				ImageType newImg = new ImageType();
				newImg.setType(IMG_UPLOADING);
				newImg.setPath(newFilePath);
				mImageFileNameList.add(newImg);
				mAdapter.notifyDataSetChanged();
				// If another upload is in flight this call is ignored. The image stays uploading
				// until checkPicUploaded reaches it after a later response.
				uploadIMG(newImg.getPath(), position);
				// Adding to the last block appends a fresh empty block, so there is always a
				// trailing block to write in. Example: maxPoz 1, position 0 gives 1 - 0 == 1, so
				// block 1 is created and maxPoz becomes 2.
				if (maxPoz - position == 1) {
					addMoreView(maxPoz++);
				}
			} else if (data != null && data instanceof ArrayList) {
				ArrayList<String> tempList = (ArrayList<String>) data;
				int len = tempList.size();
				for (int i = 0; i < len; i++) {
					ImageType newImg = new ImageType();
					newImg.setPath(tempList.get(i));
					newImg.setType(IMG_UPLOADING);
					mImageFileNameList.add(newImg);

				}
				mAdapter.notifyDataSetChanged();
				if(len>0){
					// Only the first path is uploaded now. The rest are started one by one by
					// checkPicUploaded after each upload response.
					uploadIMG(tempList.get(0), position);
				}
				
				if (maxPoz - position == 1) {
					addMoreView(maxPoz++);
				}
			}
		}

	};

	/**
	 * 图片上传
	 */
	public void uploadIMG(String imgPath, int position) {
		// The accesser is created once and reused. The block index is kept so the response can be
		// matched to its list.
		if (!uploading) {
			if (mUploadAccesser == null) {
				mUploadAccesser = new UploadImgAccesser(false);
			}
			mUploadAccesser.addObserver(this);
			mUploadAccesser.start(imgPath);
			uploading = true;
			uploadingPosition = position;
		}
	}

	/**
	 *创建默认批次view
	 */
	public void addMoreView(final int count) {
		// Registers a new block under index count in the adapter, image and text maps, and makes
		// its list and adapter the current ones.
		maxPoz = count + 1;
		total++;
		ArrayList<ImageType> mList = new ArrayList<ImageType>();
		final LinearLayout block = (LinearLayout) inflater.inflate(
				R.layout.layout_thread_content, null);
		final EditText blockText = (EditText) block
				.findViewById(R.id.thread_content);
		GridView gridView = (GridView) block.findViewById(R.id.thread_GridView);
		mImageFileNameList = mList;
		mAdapter = new DiaryImgAdapter(this, mImageFileNameList);
		gridView.setAdapter(mAdapter);
		// The view id stores the block index. The listeners read it back to find their block's
		// entries in the maps.
		block.setId(count);
		adapterMap.put(count, mAdapter);
		ImgListMap.put(count, mImageFileNameList);
		editTextHashMap.put(count, blockText);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Makes this block current. A cell index below the image count opens DeletePhoto
				// for that image. Any later cell opens the camera or album choice.
				int tempID = block.getId();
				PostThreadActivity.this.position = tempID;
				mImageFileNameList = ImgListMap.get(tempID);
				int size = 0;
				if (mImageFileNameList != null) {
					size = mImageFileNameList.size();
				}
				if (position < size) {
					Intent mIntent = new Intent(PostThreadActivity.this,
							DeletePhoto.class);
					mIntent.putExtra("list", mImageFileNameList);
					mIntent.putExtra("location", position);
					startActivityForResult(mIntent, 97);
					photogalary = false;
				} else {
					PhotoPick pp = new PhotoPick();
					DialogAPI.DialogHozTwoButton(PostThreadActivity.this, null,
							pp, R.string.photopick_xj, R.string.photopick_xc);
				}
			}
		});
		blockText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Makes this block current. When its text is blank and it has no images, the block
				// is removed from the layout and all maps, unless it is the last block left.
				int tempID = block.getId();
				PostThreadActivity.this.position = tempID;
				String s1 = editTextHashMap.get(position).getText().toString();
				ArrayList<String> tempList = ImgListMap.get(position);
				if ((s1 == null || s1.trim().equals(""))
						&& (tempList == null || tempList.size() == 0)) {
					if (total > 1) {
						total--;
						backLayout.removeView(layoutHashMap.get(position));
						ImgListMap.remove(position);
						layoutHashMap.remove(position);
						adapterMap.remove(position);
						editTextHashMap.remove(position);
					} else {
						total = 1;
					}
				}
			}
		});
		backLayout.addView(block);
		layoutHashMap.put(count, block);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (onceTime) {
			// Clears the stored image list once per activity instance, on the first resume only.
			mSettings.putString(IMAGEFILELIST, "");
			onceTime = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the camera file name so the PHOTOPZ result can rebuild the path after the activity
		// is recreated.
		outState.putBoolean("photogalary", photogalary);
		outState.putString("mCameraPhotoPath", mCameraPhotoPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		photogalary = savedInstanceState.getBoolean("photogalary");
		mCameraPhotoPath = savedInstanceState.getString("mCameraPhotoPath");
	}

	public static void startActivity(Context cxt, String title, String bbsid) {
		if (cxt == null)
			return;
		Intent intent = new Intent(cxt, PostThreadActivity.class);
		intent.putExtra("INTENT_OBJ", title);
		intent.putExtra("bbsid", bbsid);
		cxt.startActivity(intent);
	}

	public static ArrayList<String> IMGTypeToString(ArrayList<ImageType> mList) {
		// Returns null for a null or empty list. Otherwise it returns the paths in list order.
		ArrayList<String> returnList = null;
		if (mList == null || mList.size() == 0)
			return null;
		returnList = new ArrayList<String>();
		int len = mList.size();
		for (int i = 0; i < len; i++) {
			String temp = mList.get(i).getPath();
			returnList.add(temp);
		}
		return returnList;
	}

	/**
	 * 上传详图页接收数据
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Receives both upload responses and the post response, so it hides the progress dialog
		// and then checks which fields are present.
		DialogAPI.hideProgressDialog();
		if (data != null) {
			String result = (String) data;
			JSONObjectHelper JO = new JSONObjectHelper(result);
			String local = JO.getString("file_name");
			String url = JO.getString("url");
			// An upload response carries file_name and url. Every stored path of that block
			// containing file_name is mapped to the url and marked uploaded.
			if (local != null && url != null) {
				uploading = false;
				DiaryImgAdapter mAdapter = adapterMap.get(uploadingPosition);
				mImageFileNameList = ImgListMap.get(uploadingPosition);
				// The block may have been removed while its picture was uploading.
				int len = mImageFileNameList == null ? 0 : mImageFileNameList.size();
				for (int i = 0; i < len; i++) {
					String temp = mImageFileNameList.get(i).getPath();
					if (temp.contains(local)) {
						localToNetMap.put(temp, url);
						mImageFileNameList.get(i).setType(IMG_UPLOADED);
					}
					ImgListMap.put(uploadingPosition, mImageFileNameList);
				}

				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				// uploading was cleared above, so this starts the next pending image, if there is
				// one.
				this.checkPicUploaded();

			}
			String status = JO.getString("status");
			// A status of "220" opens the thread detail for the returned tid and closes this
			// screen.
			if("220".equals(status)){
				String tid = JO.getString("tid");
				ThreadList threadItem = new ThreadList();
				threadItem.tid = tid;
				ForumDetailActivity.startActivity(context, bbsid, threadItem);
				context.finish();
			}
		}

	}
	
	/**
	 * 检查图片上传完成
	 */
	public void checkPicUploaded(){
		// Scans blocks in index order. The first image not marked uploaded, including failed ones,
		// is started. Later calls are ignored by uploadIMG's in-flight check until the next
		// response.
		for(int pos=0; pos<maxPoz; pos++){
			mImageFileNameList = ImgListMap.get(pos);
			// removed blocks leave gaps in the map
			if (mImageFileNameList == null) {
				continue;
			}
			int len = mImageFileNameList.size();
			for(int i=0; i<len; i++){
				int type = mImageFileNameList.get(i).getType();
				if(type!=IMG_UPLOADED){
					uploadIMG(mImageFileNameList.get(i).getPath(), pos);
				}
			}
		}
	}
	
	
	/**
	 * 页面按钮关闭
	 */
	@Override
	public void onBackPressed() {
		// Content counts only text and uploaded images, so a draft whose images are all still
		// uploading closes without asking.
		if (!getContent().equals("")) {
			BidListener mBidlistener = new BidListener();
			DialogAPI.DialogTwoButton(context, null, mBidlistener, 0,
					R.string.createcancle_content, R.string.createcancle_cancle,
					R.string.createcancle_ok);
		} else {
			this.finish();
		}
	}
	
	/**
	 * 退出页面确认
	 */
	public class BidListener implements DialogAPI.ConfirmDialog3ItemsListener {
		@Override
		public void onItem1(Object obj) {
			DialogAPI.hideDialogTwoButton();
		}

		@Override
		public void onItem2(Object obj) {
			DialogAPI.hideDialogTwoButton();
			context.finish();
		}

		@Override
		public void onItem3(Object obj) {
			DialogAPI.hideDialogTwoButton();
		}
	}

	/**
	 * 拍照相册选择
	 */
	class PhotoPick implements DialogAPI.ConfirmDialog3ItemsListener {

		@Override
		public void onItem1(Object obj) {
			Intent imageCaptureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);
			BitmapCache.createCameraPhotoFolder();
			// The camera writes to the generated file name in the camera folder. If no name is
			// generated, the camera is not launched and the dialog just closes.
			mCameraPhotoPath = TimeUtils.createCameraPhotoFileNameByDate();
			if (mCameraPhotoPath != null) {
				imageCaptureIntent.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(COM.FOLDER_CAMERA_PHOTO_NAME,
								mCameraPhotoPath)));
				startActivityForResult(imageCaptureIntent, PHOTOPZ);
			}
			DialogAPI.hideDialogHozTwoButton();

			photogalary = true;

		}

		// 相册
		@Override
		public void onItem2(Object obj) {
			// Opens multi-select album picking. Its result is handled under MULTIPLE_PIC in
			// onActivityResult.
			Intent mIntent = new Intent(PostThreadActivity.this,ChooseAlbumActivity.class);
			startActivityForResult(mIntent, MULTIPLE_PIC);
			DialogAPI.hideDialogHozTwoButton();
			photogalary = false;
		}

		@Override
		public void onItem3(Object obj) {
		}

	}
}
