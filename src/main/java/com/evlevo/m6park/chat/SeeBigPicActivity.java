/*
 * Shows pictures full screen in a ViewPager, taken either from a list of items passed in the
 * intent or from a database cursor over one chat's picture messages. The static start helpers pack
 * the items, start index, type and forward flag into extras. onCreate reads them through
 * getBundles, picks ImageAdapter or ImageChatAdapter, and sets up the bottom bar through setType.
 * Each page's ViewHolder is filled by refreshImage or refreshChatImage, which try the memory
 * cache, then the SD card, then start a BitmapCache load that shows a smaller variant first. A
 * broadcast with the action handed to BitmapCache.SetImageView schedules a pager refresh, and OK
 * returns the first item's url as the result.
 */
package com.evlevo.m6park.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.types.ViewPicItem;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.DialogAPI.ConfirmDialog3ItemsListener;
import com.evlevo.m6park.utils.DialogAPI.ConfirmDialogListener;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.widget.ViewPagerFixed;
import com.evlevo.m6park.widget.pview.PhotoViewAttacher;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

/**
 * <desc>[main_see Big Picture:when we click the chat message's icon,get into
 * this activity].<br/>
 * <title>[see big pic]</title><br/>
 */
public class SeeBigPicActivity extends BaseActivity implements OnClickListener {
	static final private String TAG = "SeeBigPicActivity";
	/**
	 * Values of the INTENT_TYPE extra. TYPE_SEND_PIC and TYPE_SEND_CHAT_PIC show the OK/Cancel
	 * bar, and the latter also hides Cancel and shows the large-image option. TYPE_VIEW_PIC_CHAT
	 * takes pages from the chat cursor instead of mList.
	 */
	public static final int TYPE_SEND_PIC = 1;
	public static final int TYPE_VIEW_PIC = 2;
	public static final int TYPE_VIEW_PIC_CHAT = 3;
	public static final int TYPE_SEND_CHAT_PIC = 4;

	/**
	 * Set to this activity in initContentView and used as the context for inflating, toasts,
	 * dialogs and the receiver.
	 */
	BaseActivity mContext;
	SQLiteHelper mSQLiteHelper;
	/**
	 * Only opened in TYPE_VIEW_PIC_CHAT mode; column 0 holds the picture url and column 1 the
	 * message type, and it is handed back through removeCursor in onDestroy.
	 */
	Cursor mChatPicCursor;
	ArrayList<ViewPicItem> mList;
	/**
	 * Pool of chat page views that ImageChatAdapter.destroyItem detached; instantiateItem takes
	 * from its head before inflating a new view.
	 */
	ArrayList<View> mChatPicViewList = new ArrayList<View>();
	ArrayList<View> mPicViewList = new ArrayList<View>();
	int mMyUid;
	int mToUid;
	int mGid;
	/**
	 * Starting page: it comes from the INTENT_INTEGER extra in list mode and from a database
	 * lookup of the tapped picture in chat mode.
	 */
	int mIndex = 0;
	int mType;
	int mCurrentPicId;
	boolean enableForward;

	LayoutInflater mInflater;
	/**
	 * One lazily created page view per mList entry, so ImageAdapter reuses the same view for a
	 * position; stays null when mList is null or empty.
	 */
	View[] mViewsList;
	PhotoViewAttacher mAttacher;
	ViewPagerFixed mViewPager;
	PagerAdapter mImageAdapter;
	ViewPicItem mForwardPicItem;
	TextView textViewChatIndexInfo;
	SendMessageAccesser mSendMessageAccesser;
	/** refresh view thread* */
	Thread mRefreshImageThread;
	/**
	 * Counts runs of the refresh thread since the last pager refresh; the sixth run refreshes at
	 * once instead of waiting.
	 */
	int mForceRefreshCount = 0;
	/**
	 * Urls whose see-large button was tapped; loadLargeBmp fetches the "_ll" size only for these
	 * and otherwise shows the button again.
	 */
	HashMap<String, Boolean> mHashMapSeeBigBmp = new HashMap<String, Boolean>();
	View mLayoutBottom;
	View mButtonOK;
	View mButtonCancel;
	View largeLayout;
	/**
	 * 100dp in pixels; recycled chat pages shrink their image view back to this square placeholder
	 * size.
	 */
	int oriWidth;
	TextView textViewLarge;
	CheckBox checkBoxLarge;
	/**
	 * Text colour of the large option label while its check box is unchecked.
	 */
	int colorLargeDefault;

	/** new broadCast to refresh the image view */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Each matching broadcast restarts the delayed refresh, so a burst of them ends in one
		// pager update.
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("M6PARK_BROADCAST_DOWNLOAD_HEADIMAGE".equals(action)) {
					refreshImage();
				}
			}
		}
	};
	/** show dialog choice to do */
	ConfirmDialog3ItemsListener mConfirmDialog3ItemsListener = new ConfirmDialog3ItemsListener() {

		@Override
		public void onItem1(Object object) {
			// Only the first item saves; items two and three do nothing.
			savePic(object);
		}

		@Override
		public void onItem2(Object object) {
		}

		@Override
		public void onItem3(Object object) {
		}
	};
	/** show dialog choice to do */
	ConfirmDialogListener mSaveListener = new ConfirmDialogListener() {

		@Override
		public void onOK(Object object) {
			// The object is the ViewHolder that setImageViewAttacher passed to DialogHozOneButton.
			savePic(object);
		}

		@Override
		public void onCancel(Object object) {
		}
	};
	/** when we click the detail , should finish the activity */
	OnClickListener mfinishClickListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			exitActivity();
		}
	};
	/** load the largest size of the picture when its button is clicked */
	OnClickListener mSeeLargeBmpClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is set in createViewItem. The url is recorded before loadLargeBmp runs, so
			// loadLargeBmp takes its fetch branch instead of showing the button again.
			ViewHolder holder = (ViewHolder) v.getTag();
			if (holder != null) {
				holder.progressBar1.setVisibility(View.VISIBLE);
				if (holder.mUrl != null) {
					mHashMapSeeBigBmp.put(holder.mUrl.url, true);
				}
				loadLargeBmp(holder);
			}
		}
	};

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only SendMessageResult data is handled. Success is toasted only when the accesser is a
		// forward, and a failure only when it carries a non-empty text.
		if (data != null && (data instanceof SendMessageResult)) {
			SendMessageResult rc = (SendMessageResult) data;
			if (rc.mSuccess) {
				if (mSendMessageAccesser != null) {
					if (mSendMessageAccesser.type == SendMessageAccesser.TYPE_FORWARD) {
						ToastAPI.showShort(mContext,
								R.string.send_forward_message_ok);
					}
				}
			} else {
				if (rc.mResultString != null && rc.mResultString.equals("") == false) {
					ToastAPI.showShort(mContext, rc.mResultString);
					
				}
			}
		}

	}

	/** holds the views of one pager page */
	public class ViewHolder {
		/**
		 * The item shown on this page; ImageChatAdapter replaces it when it recycles the view for
		 * another position.
		 */
		ViewPicItem mUrl;
		ImageView imageView;
		PhotoViewAttacher viewAttacher;
		View layoutSeeLargeBmp;
		View BtnSeeLargeBmp;
		ProgressBar progressBar1;
	}

	/**
	 * <p>
	 * getBundles
	 * </p>
	 * [get the intent's extras to set the informations]<br/>
	 */
	public void getBundles() {
		Intent it = getIntent();
		// startActivityForChat puts no INTENT_URL, so mList is null in chat mode and mIndex falls
		// back to 0 until the cursor lookup below.
		mList = (ArrayList<ViewPicItem>) it.getSerializableExtra("INTENT_URL");
		mIndex = it.getExtras().getInt("INTENT_INTEGER");
		enableForward = it.getBooleanExtra("INTENT_ENABLE_FORWARD", true);

		mType = it.getIntExtra("INTENT_TYPE", TYPE_VIEW_PIC);
		if (mType == TYPE_VIEW_PIC_CHAT) {
			mToUid = it.getIntExtra("INTENT_TO_UID", 0);
			mGid = it.getIntExtra("INTENT_GID", 0);
			mCurrentPicId = it.getIntExtra("INTENT_ID", 0);
			// A non-zero group id selects the group query, otherwise the one-to-one query with
			// mToUid. The index is looked up within the same query, so the pager opens on the
			// tapped picture.
			SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();
			if (mGid != 0) {
				mChatPicCursor = mSQLiteHelper.getChatMessagePicCursorGid(db,
						mGid, mMyUid);
				if (mChatPicCursor != null) {
					mIndex = mSQLiteHelper.getChatMessagePicIndexGid(db,
							mCurrentPicId, mGid, mMyUid);
				}
			} else {
				mChatPicCursor = mSQLiteHelper.getChatMessagePicCursor(db,
						mToUid, mMyUid);
				if (mChatPicCursor != null) {
					mIndex = mSQLiteHelper.getChatMessagePicIndex(db,
							mCurrentPicId, mToUid, mMyUid);
				}
			}
		} else {
			// List mode clamps the start index. For example, -2 becomes 0, as does any index when
			// mList is null or its size is below the index.
			if (mIndex < 0) {
				COM.LOGW(TAG, "mIndex :" + mIndex + " set to 0(mIndex<0)");
				mIndex = 0;
			}
			if (mList == null || mList.size() < mIndex) {
				COM.LOGW(TAG, "mIndex :" + mIndex + " set to 0");
				mIndex = 0;
			}
		}

	}

	/**
	 * <p>
	 * setType
	 * </p>
	 * [if the bundle's type has been set , set the buttons and view to be]<br/>
	 */
	public void setType() {
		// Needs the views looked up in onCreate, which is why onCreate calls it last.
		switch (mType) {
		case TYPE_SEND_CHAT_PIC:
			mLayoutBottom.setVisibility(View.VISIBLE);
			mButtonCancel.setVisibility(View.GONE);
			largeLayout.setVisibility(View.VISIBLE);
			break;
		case TYPE_SEND_PIC:
			mLayoutBottom.setVisibility(View.VISIBLE);
			break;
		default:
			mLayoutBottom.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * <p>
	 * refreshImage
	 * </p>
	 * [refresh the pager after a delay, or at once on every sixth call]<br/>
	 */
	public Thread refreshImage() {

		// Interrupting the previous thread cancels its pending sleep, so broadcasts arriving close
		// together lead to one refresh three seconds after the last of them. For example, with a
		// broadcast every second, runs one to five are each interrupted, and the sixth run
		// refreshes at once and resets the count, so a steady stream still updates the pager.
		if (mRefreshImageThread != null) {
			mRefreshImageThread.interrupt();
		}
		mRefreshImageThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mForceRefreshCount++;
					if (mForceRefreshCount == 6) {
						mForceRefreshCount = 0;
						if (mContext != null) {
							mContext.runOnUiThread(new Runnable() {
								public void run() {
									// Because both adapters return POSITION_NONE, every page is
									// rebuilt, which runs refreshImage or refreshChatImage again
									// and picks up bitmaps that have arrived since.
									mImageAdapter.notifyDataSetChanged();
								}
							});
						}
						return;
					} else {
						// An interrupt during this sleep lands in the catch below and ends the
						// thread without a refresh.
						Thread.sleep(3 * 1000);
					}
					if (mContext != null) {
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								// Reset on the UI thread once a delayed refresh goes through, so
								// the six-run count starts again.
								mForceRefreshCount = 0;
								mImageAdapter.notifyDataSetChanged();
							}
						});
					}

				} catch (InterruptedException e) {
				}
			}
		});

		mRefreshImageThread.start();
		return mRefreshImageThread;
	}

	/**
	 * <p>
	 * startActivityForResult
	 * </p>
	 * [start activity with a single picture]<br/>
	 */
	public static void startActivityForResult(Activity context,
			int requestCode, boolean isLocalAddress, boolean isHotPic,
			String url, int type) {
		// Wraps the single url in a list; the list overload always opens at index 0.
		ArrayList<String> list = new ArrayList<String>();
		list.add(url);
		startActivityForResult(context, requestCode, isLocalAddress, isHotPic,
				list, type);
	}

	/**
	 * <p>
	 * startActivityForResult
	 * </p>
	 * [start activity with intent]<br/>
	 */
	static private void startActivityForResult(Activity context,
			int requestCode, boolean isLocalAddress, boolean isHotPic,
			ArrayList<String> url, int type) {
		// Every url becomes an item with the same hot and local flags; a null list gives an empty
		// pager. No forward extra is put, so getBundles reads its default of true.
		ArrayList<ViewPicItem> itemList = new ArrayList<ViewPicItem>();
		if (url != null) {
			int len = url.size();
			for (int i = 0; i < len; i++) {
				ViewPicItem item = new ViewPicItem();
				item.isHotPic = isHotPic;
				item.isLocalAddress = isLocalAddress;
				item.url = url.get(i);
				itemList.add(item);
			}
		}
		Intent intent = new Intent(context, SeeBigPicActivity.class);
		intent.putExtra("INTENT_URL", itemList);
		intent.putExtra("INTENT_INTEGER", 0);
		intent.putExtra("INTENT_TYPE", type);
		context.startActivityForResult(intent, requestCode);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * <p>
	 * startActivity
	 * </p>
	 * [start intent with intent]<br/>
	 */
	public static void startActivity(Activity context, boolean isLocalAddress,
			boolean isHotPic, boolean enableForward, ArrayList<String> url,
			int index, int type) {
		ArrayList<ViewPicItem> itemList = new ArrayList<ViewPicItem>();
		if (url != null) {
			int len = url.size();
			for (int i = 0; i < len; i++) {
				ViewPicItem item = new ViewPicItem();
				item.isHotPic = isHotPic;
				item.isLocalAddress = isLocalAddress;
				item.url = url.get(i);
				itemList.add(item);
			}
		}
		// The index goes through unchecked; getBundles clamps it in list mode.
		Intent intent = new Intent(context, SeeBigPicActivity.class);
		intent.putExtra("INTENT_ENABLE_FORWARD", enableForward);
		intent.putExtra("INTENT_URL", itemList);
		intent.putExtra("INTENT_INTEGER", index);
		intent.putExtra("INTENT_TYPE", type);
		context.startActivity(intent);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * <p>
	 * startActivity
	 * </p>
	 * [start the activity with the intent and its context]<br/>
	 */
	public static void startActivity(Activity context, boolean isLocalAddress,
			boolean isHotPic, boolean enableForward, String url, int type) {
		ArrayList<String> list = new ArrayList<String>();
		list.add(url);
		startActivity(context, isLocalAddress, isHotPic, enableForward, list, 0,
				type);
	}

	/**
	 * <p>
	 * startActivityForChat
	 * </p>
	 * [start the activity with the giving intent]<br/>
	 */
	public static void startActivityForChat(Activity context, int toUid,
			int gid, int id, boolean enableForward, String url, int type) {
		// The pictures and start page come from the database in getBundles using these ids, which
		// it reads only when type is TYPE_VIEW_PIC_CHAT.
		Intent intent = new Intent(context, SeeBigPicActivity.class);
		intent.putExtra("INTENT_TO_UID", toUid);
		intent.putExtra("INTENT_GID", gid);
		intent.putExtra("INTENT_ID", id);
		intent.putExtra("INTENT_ENABLE_FORWARD", enableForward);
		intent.putExtra("INTENT_TYPE", type);
		context.startActivity(intent);
		context.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public int initContentView() {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.seebigimgviewpager);
		mContext = this;
		return 0;
	}

	@Override
	public void initParams() {
		
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// The order matters: mSQLiteHelper and mMyUid must exist before getBundles runs its chat
		// queries, and the views must be found before setType and the adapters use them.
		colorLargeDefault = getResources().getColor(
				R.color.send_big_pic_default);
		oriWidth = (int) ResourceImageGetter.getDimension(mContext,
				TypedValue.COMPLEX_UNIT_DIP, 100.0F);
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		mMyUid = mSQLiteHelper.getUid();
		getBundles();
		mInflater = LayoutInflater.from(mContext);
		mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
		largeLayout = findViewById(R.id.largeLayout);
		largeLayout.setOnClickListener(this);
		textViewLarge = (TextView) findViewById(R.id.textView1);
		textViewLarge.setOnClickListener(this);
		checkBoxLarge = (CheckBox) findViewById(R.id.checkBoxLarge);
		checkBoxLarge
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							textViewLarge.setTextColor(Color.WHITE);
						} else {
							textViewLarge.setTextColor(colorLargeDefault);
						}
					}
				});
		mButtonOK = findViewById(R.id.buttonOK);
		mButtonCancel = findViewById(R.id.buttonCancel);
		mButtonOK.setOnClickListener(this);
		mButtonCancel.setOnClickListener(this);
		textViewChatIndexInfo = (TextView) findViewById(R.id.textViewChatIndexInfo);
		mLayoutBottom = findViewById(R.id.layoutBottom);
		if (mType == TYPE_VIEW_PIC_CHAT) {
			mImageAdapter = new ImageChatAdapter();
			// The "n/total" counter is hidden when there are zero or one pictures.
			if (mChatPicCursor == null || mChatPicCursor.getCount() <= 1) {
				textViewChatIndexInfo.setVisibility(View.GONE);
			} else {
				textViewChatIndexInfo.setVisibility(View.VISIBLE);
			}
			mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					int totalCount = 0;
					if (mChatPicCursor != null) {
						totalCount = mChatPicCursor.getCount();
					}
					// Positions are zero-based, so position 2 of 10 reads "3/10".
					textViewChatIndexInfo.setText(position + 1 + "/" + totalCount);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
		} else {
			if (mList == null || mList.size() <= 1) {
				textViewChatIndexInfo.setVisibility(View.GONE);
			} else {
				textViewChatIndexInfo.setVisibility(View.VISIBLE);
			}
			if (mList != null && mList.size() > 0) {
				// Page views are cached only for a non-empty list; otherwise ImageAdapter returns
				// null pages.
				mViewsList = new View[mList.size()];
			}
			mImageAdapter = new ImageAdapter();
			mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					int totalCount = mImageAdapter.getCount();
					textViewChatIndexInfo.setText(position + 1 + "/" + totalCount);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
		}
		mViewPager.setAdapter(mImageAdapter);
		// The label is also set directly so the opening page shows its number; for example, index
		// 0 of 4 reads "1/4".
		mViewPager.setCurrentItem(mIndex);
		textViewChatIndexInfo.setText(mIndex + 1 + "/"
				+ mImageAdapter.getCount());

		setType();
		IntentFilter filter = new IntentFilter();
		// Paired with unregisterReceiver in onDestroy.
		filter.addAction("M6PARK_BROADCAST_DOWNLOAD_HEADIMAGE");
		mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	public class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			if (mList == null || mList.size() == 0) {
				return 0;
			} else {
				return mList.size();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;
			// With no cache array, which happens only for an empty list, nothing is added to the
			// pager.
			if (mViewsList == null) {
				return null;
			} else {
				// Positions out of range get a blank view with no tag, so holder is null and
				// refreshImage leaves it alone.
				if (position >= 0 && mViewsList.length > position) {
					view = mViewsList[position];
					if (view == null) {
						view = createViewItem(position, mList.get(position));
						mViewsList[position] = view;
					}
				} else {
					view = new View(mContext);
				}
				ViewHolder holder = (ViewHolder) view.getTag();
				// Runs on every instantiation, so a cached view picks up a bitmap that arrived
				// after it was first shown.
				refreshImage(position, holder);
				((ViewPager) container).addView(view, 0);
			}
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager vp = (ViewPager) container;
			vp.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Treats every page as gone on notifyDataSetChanged, so the pager destroys and
			// re-creates them all.
			return POSITION_NONE;
		}
	}

	/** pager adapter over the pictures of a chat, recycling its page views */
	public class ImageChatAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			if (mChatPicCursor == null) {
				return 0;
			} else {
				return mChatPicCursor.getCount();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View view;
			ViewHolder holder;
			COM.LOGE(TAG, "instantiateItem pos:" + position);
			// Column 0 gives the url and column 1 the message type; only TYPE_HOT_PIC sets the hot
			// flag, and isLocalAddress is left as ViewPicItem sets it.
			mChatPicCursor.moveToPosition(position);
			String url = mChatPicCursor.getString(0);
			int type = mChatPicCursor.getInt(1);
			ViewPicItem item = new ViewPicItem();
			item.url = url;
			if (type == ChatMessage.TYPE_HOT_PIC) {
				item.isHotPic = true;
			}
			// A recycled view is brought back to the oriWidth square, because setImageViewAttacher
			// had stretched its image view to MATCH_PARENT.
			if (mChatPicViewList.isEmpty()) {
				view = createViewItem(position, item);
				holder = (ViewHolder) view.getTag();
			} else {
				view = mChatPicViewList.remove(0);
				holder = (ViewHolder) view.getTag();
				holder.mUrl = item;
				RelativeLayout.LayoutParams params = (LayoutParams) holder.imageView
						.getLayoutParams();
				params.width = oriWidth;
				params.height = oriWidth;
				COM.LOGE("", "recycle view:" + view);
			}
			refreshChatImage(position, holder);
			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager vp = (ViewPager) container;
			vp.removeView((View) object);
			// Detached views go into the pool that instantiateItem draws from.
			mChatPicViewList.add((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		public void refreshChatImage(int position, final ViewHolder holder) {
			// Remote pictures whose url ends in "l" go straight to loadLargeBmp. Others hide the
			// see-large button and load the "_l" size. Hot pictures are read from SD by url, and
			// local ones with the extra true flag; a miss shows default_fullview and starts a load
			// tied to the refresh broadcast.
			if (holder != null && holder.mUrl != null) {
				System.gc();
				if (holder.mUrl.isHotPic == false && holder.mUrl.isLocalAddress == false) {
					if (holder.mUrl.url != null
							&& holder.mUrl.url.endsWith("l")) {
						loadLargeBmp(holder);
					} else {
						holder.layoutSeeLargeBmp.setVisibility(View.GONE);
						loadBigBmp(holder);
					}

				} else {
					Bitmap bitmap;
					if (holder.mUrl.isHotPic) {
						bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url);
					} else {
						bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url,
								true);
					}
					if (bitmap == null) {
						holder.progressBar1.setVisibility(View.VISIBLE);
						showProgressBar(holder, true);
						BitmapCache.SetImageView(holder.imageView,
								R.drawable.default_fullview, holder.mUrl.url,
								"M6PARK_BROADCAST_DOWNLOAD_HEADIMAGE");
					} else {
						holder.imageView.setImageBitmap(bitmap);
						setImageViewAttacher(holder);
					}
				}
			}
		}

	}

	/**
	 * Remote pictures save the "_l" variant, so url "p1" becomes "p1_l"; hot and local ones use
	 * the url unchanged. A null item leaves url empty. The toast names the destination folder
	 * before the save is started.
	 */
	public void savePic(Object obj) {
		ViewHolder holder = (ViewHolder) obj;
		if (holder != null) {
			String url = "";
			ViewPicItem urlItem = holder.mUrl;
			if (urlItem != null) {
				url = urlItem.url;
				if (urlItem.isHotPic || urlItem.isLocalAddress) {
				} else {
					url = url + "_l";
				}
			}
			String s = getResources().getString(R.string.save_to);
			ToastAPI.showShort(mContext, s + COM.FOLDER_SAVED_PIC);
			BitmapCache.savePic(url);
		}
	}

	/**
	 * Only hot pictures, or holders with no item, follow bShow; for any other item the bar is
	 * always hidden here.
	 */
	public void showProgressBar(ViewHolder holder, boolean bShow) {
		if (holder.mUrl != null && holder.mUrl.isHotPic == false) {
			holder.progressBar1.setVisibility(View.GONE);
		} else {
			if (bShow) {
				holder.progressBar1.setVisibility(View.VISIBLE);
			} else {
				holder.progressBar1.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called once a bitmap is shown: it hides the bar, stretches the image to the page and
	 * attaches click handling. A long press offers saving this holder, and a tap closes the
	 * activity.
	 */
	public void setImageViewAttacher(final ViewHolder holder) {
		showProgressBar(holder, false);
		holder.progressBar1.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (LayoutParams) holder.imageView
				.getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = LayoutParams.MATCH_PARENT;
		holder.viewAttacher = new PhotoViewAttacher(holder.imageView);
		holder.viewAttacher.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				COM.LOGE("", "mImageViewBig.OnLongClickListener");
				DialogAPI.DialogHozOneButton(mContext, holder, mSaveListener,
						R.string.save_to_phone);
				return true;
			}
		});
		holder.viewAttacher.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				COM.LOGE("", "mImageViewBig.OnClickListener");
				exitActivity();
			}
		});
	}

	/**
	 * <p>
	 * refreshImage
	 * </p>
	 * [show the big size pic of the item in its image view]<br/>
	 */
	public void refreshImage(int position, final ViewHolder holder) {
		if (holder != null && holder.mUrl != null) {
			System.gc();
			if (holder.mUrl.isHotPic == false && holder.mUrl.isLocalAddress == false) {
				Bitmap bitmap = BitmapCache
						.getBitmapFromMemoryCache(holder.mUrl.url + "_l");
				if (bitmap == null) {
					bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url
							+ "_l");
					if (bitmap == null) {
						bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url
								+ "_m");
						// showProgressBar hides the bar for non-hot items, so the next line forces
						// it visible while the load runs.
						showProgressBar(holder, true);
						holder.progressBar1.setVisibility(View.VISIBLE);
						if (bitmap == null) {
							BitmapCache.SetImageView(holder.imageView,
									holder.mUrl.url + "_s", holder.mUrl.url
											+ "_l", 5);

						} else {
							BitmapCache.SetImageView(holder.imageView,
									holder.mUrl.url + "_m", holder.mUrl.url
											+ "_l", 5);
						}
					} else {
						holder.imageView.setImageBitmap(bitmap);
						setImageViewAttacher(holder);
					}
				} else {
					holder.imageView.setImageBitmap(bitmap);
					setImageViewAttacher(holder);
				}
			} else {
				Bitmap bitmap;
				if (holder.mUrl.isHotPic) {
					bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url);
				} else {
					bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url, true);
				}
				if (bitmap == null) {
					holder.progressBar1.setVisibility(View.VISIBLE);
					showProgressBar(holder, true);
					BitmapCache.SetImageView(holder.imageView,
							R.drawable.default_fullview, holder.mUrl.url,
							"M6PARK_BROADCAST_DOWNLOAD_HEADIMAGE");
				} else {
					holder.imageView.setImageBitmap(bitmap);
					setImageViewAttacher(holder);
				}
			}
		}

	}

	/**
	 * Inflates one page and builds its holder. A tap on the page background closes the activity,
	 * and the see-large button carries the holder as its tag for mSeeLargeBmpClick. The bar starts
	 * hidden for non-hot items.
	 */
	public View createViewItem(int position, ViewPicItem item) {
		ViewHolder holder = new ViewHolder();
		RelativeLayout view = (RelativeLayout) mInflater.inflate(
				R.layout.imageadapter, null);
		view.setOnClickListener(mfinishClickListener);
		holder.mUrl = item;
		holder.imageView = (ImageView) view.findViewById(R.id.ImageViewPicBig);
		holder.progressBar1 = (ProgressBar) view
				.findViewById(R.id.progressBar1);
		holder.layoutSeeLargeBmp = view.findViewById(R.id.layoutSeeLargeBmp);
		holder.BtnSeeLargeBmp = view.findViewById(R.id.BtnSeeLargeBmp);
		holder.BtnSeeLargeBmp.setTag(holder);
		holder.BtnSeeLargeBmp.setOnClickListener(mSeeLargeBmpClick);
		if (holder.mUrl != null && holder.mUrl.isHotPic == false) {
			holder.progressBar1.setVisibility(View.GONE);
		}
		view.setTag(holder);
		return view;

	}

	public void loadLargeBmp(ViewHolder holder) {
		if (holder.mUrl != null) {
			Bitmap bitmap = BitmapCache
					.getBitmapFromMemoryCache(holder.mUrl.url + "_ll");
			if (bitmap == null) {
				bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url + "_ll");
			}
			if (bitmap != null) {
				BitmapCache.putBitmapToMemoryCache(holder.mUrl.url + "_ll",
						bitmap);
				holder.imageView.setImageBitmap(bitmap);
				setImageViewAttacher(holder);
				holder.layoutSeeLargeBmp.setVisibility(View.GONE);
				holder.progressBar1.setVisibility(View.GONE);
			} else {
				Boolean seeBig = mHashMapSeeBigBmp.get(holder.mUrl.url);
				if (seeBig == null || !seeBig) {
					holder.layoutSeeLargeBmp.setVisibility(View.VISIBLE);
					loadBigBmp(holder);
				} else {
					holder.layoutSeeLargeBmp.setVisibility(View.GONE);
					String bigImage = holder.mUrl.url + "_l";
					if (BitmapCache.isBitmapCached(bigImage)) {
						// setImageViewAttacher hides the bar, so the next line shows it again for
						// the "_ll" load.
						setImageViewAttacher(holder);
						holder.progressBar1.setVisibility(View.VISIBLE);
						BitmapCache.SetImageView(holder.imageView,
								holder.mUrl.url + "_l", holder.mUrl.url + "_ll",
								5);
					} else {
						holder.progressBar1.setVisibility(View.VISIBLE);
						BitmapCache.SetImageView(holder.imageView,
								holder.mUrl.url + "_s", holder.mUrl.url + "_ll",
								5);
					}
				}
			}
		}
	}

	/**
	 * Dereferences holder.mUrl without a check, so callers must pass a holder with an item. An SD
	 * hit is copied into the memory cache so the next lookup finds it first.
	 */
	public void loadBigBmp(ViewHolder holder) {
		Bitmap bitmap = BitmapCache
				.getBitmapFromMemoryCache(holder.mUrl.url + "_l");
		if (bitmap == null) {
			bitmap = BitmapCache.getBitmapFromSD(holder.mUrl.url + "_l");
			if (bitmap == null) {
				showProgressBar(holder, true);
				holder.progressBar1.setVisibility(View.VISIBLE);
				BitmapCache.SetImageView(holder.imageView, holder.mUrl.url
						+ "_s", holder.mUrl.url + "_l", 5);
			} else {
				BitmapCache.putBitmapToMemoryCache(holder.mUrl.url + "_l",
						bitmap);
				holder.imageView.setImageBitmap(bitmap);
				setImageViewAttacher(holder);
			}
		} else {
			holder.imageView.setImageBitmap(bitmap);
			setImageViewAttacher(holder);
		}
	}

	/**
	 * <p>
	 * exitActivity
	 * </p>
	 * [finish the activity and exit with animation]<br/>
	 */
	public void exitActivity() {
		// The fade pair matches the one used by the start helpers.
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	public void onDestroy() {
		// The receiver must be unregistered here because onCreate registered it on this activity.
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		// no refresh may reach the chat pictures' cursor once it is closed
		if (mRefreshImageThread != null) {
			mRefreshImageThread.interrupt();
		}
		mSQLiteHelper.removeCursor(mChatPicCursor);
	}

	@Override
	public void onClick(View v) {
		// The label and the whole option layout both toggle the check box, whose listener
		// recolours the label.
		switch (v.getId()) {
		case R.id.textView1:
			checkBoxLarge.setChecked(checkBoxLarge.isChecked() ? false : true);
			break;
		case R.id.buttonCancel:
			exitActivity();
			break;
		case R.id.largeLayout:
			checkBoxLarge.setChecked(checkBoxLarge.isChecked() ? false : true);
			break;
		case R.id.buttonOK:
			// Returns only the first item's url, plus INTENT_BOOLEAN true when the large option is
			// checked; with an empty or null list no result is set, but the activity still closes.
			if (mList != null && mList.size() > 0) {
				ViewPicItem item = mList.get(0);
				if (item != null) {
					String path = item.url;
					Intent intent = new Intent();
					intent.putExtra("INTENT_URL", path);
					if (checkBoxLarge != null && checkBoxLarge.isChecked()) {
						intent.putExtra("INTENT_BOOLEAN", true);
					}
					setResult(RESULT_OK, intent);
				}
			}
			exitActivity();
			break;
		}

	}
}
