/*
 * Shows the list of recent conversations. A background task reads recent entries from the local
 * SQLite helper into mTempList. Its observer then copies them into the adapter and reveals the
 * list. Each row shows a group or person with an avatar, an unread badge, a send state and a
 * one-line preview. Tapping a row opens the chat for that group or the other party, and a long
 * press asks whether to delete the entry from the database and the adapter. Avatar downloads
 * trigger a delayed, debounced redraw through a worker thread.
 */
package com.evlevo.m6park.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseFragment;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.ToastAPI;
import com.evlevo.m6park.types.ChatMessage;
import com.evlevo.m6park.utils.BaseTask;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.DownloadTask;
import com.evlevo.m6park.utils.EmotionUtils;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 聊天主界面
 */

public class TabChatFragment extends BaseFragment implements View.OnClickListener {
	public static String TAG = "TabChatFragment";

	Activity mContext;
	ChatAdapter mAdapter;
	ListView mListView;
	/**
	 * Read from the INTENT_IS_NOT_FRIEND argument in onCreate. It picks which recent list is
	 * queried, and when true it turns off the stranger-avatar branch in getView.
	 */
	boolean isNotFriendList = false; // 是否"非好友列表"
	SQLiteHelper mSQLiteHelper;
	/**
	 * Filled by getChatMessageList inside the background task, then copied into the adapter's own
	 * list by setList. The adapter never renders this list directly.
	 */
	ArrayList<ChatMessage> mTempList;

	/**
	 * Indexed by member count in getPrivateGroupIconRes. Counts past the last index reuse the last
	 * entry, and negative counts use the first.
	 */
	public static int[] privateGroupIcons = { R.drawable.privategavatar_3,
		R.drawable.privategavatar_3, R.drawable.privategavatar_3,
		R.drawable.privategavatar_3, R.drawable.privategavatar_4,
		R.drawable.privategavatar_5, R.drawable.privategavatar_6,
		R.drawable.privategavatar_7, R.drawable.privategavatar_8,
		R.drawable.privategavatar_9 };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		COM.LOGE(TAG, "onCreate++:" + System.currentTimeMillis());

		// Cached so the adapter, the observer and the refresh thread can reach the activity.
		// onDestroy clears it, and the refresh thread checks it before posting to the UI.
		mContext = getActivity();
		mSQLiteHelper = SQLiteHelper.getInstance(mContext);
		// Must come after mContext is set, because the adapter constructor reads mContext for its
		// inflater and its dp-to-pixel conversions.
		mAdapter = new ChatAdapter();

		// 是否"非好友列表"
		Bundle bd = this.getArguments();
		if (bd != null) {
			isNotFriendList = bd.getBoolean("INTENT_IS_NOT_FRIEND");
			COM.LOGI(TAG, " isNotFriendList:" + isNotFriendList);
		}

		// Preview labels for messages that are not text are loaded once here, and getView reuses
		// them for every row.
		Resources rs = mContext.getResources();
		strGift = rs.getString(R.string.chat_home_list_gift);
		strLocation = rs.getString(R.string.chat_home_list_location);
		strPic = rs.getString(R.string.chat_home_list_pic);
		strAudio = rs.getString(R.string.chat_home_list_audio);
		strCardPerson = rs.getString(R.string.chat_home_list_card_person);
		strCardGroup = rs.getString(R.string.chat_home_list_card_group);
		strCardUnknow = rs.getString(R.string.chat_home_list_card_unknow);

		COM.LOGE(TAG, "onCreate--:" + System.currentTimeMillis());
	}

	@Override
	public void onResume() {
		// refresh only starts an asynchronous load, so the rows change later through
		// mGetChatListObserver, not before onResume returns.
		refresh();
		super.onResume();
	}

	// 获取最近联系人列表
	public boolean getChatMessageList() {

		// Runs from GetChatMessageListTask.doInBackground. It replaces mTempList with either the
		// not-friend list or the full recent list, and returns true if any entry has a positive
		// unread count. If the helper is missing it returns false and leaves mTempList as it was.
		COM.LOGE(TAG, "getChatMessageList++");

		if (mSQLiteHelper == null) {
			return false;
		}

		boolean bHaveNewMessage = false;
		SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();

		if (isNotFriendList) {
			mTempList = mSQLiteHelper.getChatMessageRecentListNotFriend(db);
		} else {
			mTempList = mSQLiteHelper.getChatMessageRecentListAll(db);
		}

		// Null entries are skipped, and the flag only moves from false to true. For example,
		// unread counts 0, 3, 0 give true, and all zeros give false.
		for (ChatMessage item : mTempList) {
			if (!bHaveNewMessage && item != null && item.new_msg_count > 0) {
				bHaveNewMessage = true;
			}
		}

		COM.LOGE(TAG, "getChatMessageList bHaveNewMessage:" + bHaveNewMessage);

		COM.LOGE(TAG, "getChatMessageList--");

		return bHaveNewMessage;
	}

	public void clear() {

		// Emptying mTempList first means the setList call below finds nothing to copy, so the
		// adapter ends with zero rows.
		if (mTempList != null) {
			mTempList.clear();
		}

		if (mAdapter != null) {

			mAdapter.setList();
			mAdapter.notifyDataSetChanged();

			if (mAdapter.getCount() > 0 && mListView != null) {
				mListView.setVisibility(View.VISIBLE);
			}
		}

	}

	// 刷新
	public void refresh() {
		COM.LOGE(TAG, "refresh++");

		// Each call builds a new task with its own observer registration. Overlapping refreshes
		// each rewrite mTempList and each notify the observer.
		GetChatMessageListTask task = new GetChatMessageListTask("");
		task.addObserver(mGetChatListObserver);
		task.execute("");

		COM.LOGE(TAG, "refresh--");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		COM.LOGE(TAG, "onCreateView++:" + System.currentTimeMillis());

		View view = inflater.inflate(R.layout.tab_chat_main_fragment, null);
		mListView = (ListView) view.findViewById(R.id.listView1);
		// Starts hidden; the observer makes it visible once the adapter has at least one row.
		mListView.setVisibility(View.GONE);
		View emptyView = view.findViewById(R.id.textViewEmpty);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(emptyView);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {

						// Ignores positions that no longer exist, for example after a delete has
						// shrunk the adapter list.
						if ((mAdapter.mAdapterList == null) || (pos < 0)
								|| (pos >= mAdapter.mAdapterList.size())) {
							return;
						}

						ChatMessage item = mAdapter.mAdapterList.get(pos);

						// A nonzero gid marks a group conversation; zero means a one-to-one chat.
						if (item.gid != 0) {
							// 群组
							ChatActivity.startActivityForGroup(mContext,
									item.gid, item.gtype, item.gname,
									item.gface, item.members, item.isadmin,
									item);
						} else {

							int uid = 0;

							// The row holds the last message, so the other party is whichever end
							// of it is not the current user. If uid 10 sent to 20 and the current
							// uid is 10, the chat opens with 20.
							if (mSQLiteHelper.getUid() == item.from_uid) {
								uid = item.to_uid; // 最后一条发言是自己发的
							} else {
								uid = item.from_uid; // 最后一条发言不是自己发的
							}
							// 个人
							ChatActivity.startActivityForPerson(mContext, uid,
									item.name, item.from_face, item.isfriend);
						}
					}
				});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {

						// 获取ListView项的数据
						ChatAdapter.ViewHolder vh = (ChatAdapter.ViewHolder) view
								.getTag();

						if (vh != null) {
							// 显示DIALOG，确认是否删除
							DialogAPI.DialogHozOneButton(getActivity(), vh,
									listener, R.string.delete);
							return true;
						} else {
							return false;
						}

					}
				});

		COM.LOGE(TAG, "onCreateView--:" + System.currentTimeMillis());

		// 自动刷新列表()
		refresh();

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Renders mAdapterList, a private copy that only setList refreshes. The rows shown stay fixed
	 * while a background load rewrites mTempList.
	 */
	public class ChatAdapter extends BaseAdapter {
		ArrayList<ChatMessage> mAdapterList = new ArrayList<ChatMessage>();
		private LayoutInflater mInflater;

		public ChatAdapter() {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// 25 dp converted to pixels sets the size of the visible send-failure icon. The hide
			// params use 0 by 0 with the same alignment rules, so swapping between the two keeps
			// the icon's anchors.
			int noticeSize = (int) ResourceImageGetter.getDimension(mContext,
					TypedValue.COMPLEX_UNIT_DIP, 25); 
			layoutNoticeFailNormal = new android.widget.RelativeLayout.LayoutParams(
					noticeSize,
					noticeSize);
			layoutNoticeFailNormal.addRule(RelativeLayout.ALIGN_LEFT,
					R.id.textViewOtherName);
			layoutNoticeFailNormal.addRule(RelativeLayout.ALIGN_BOTTOM,
					R.id.imageViewIcon);
			layoutNoticeFailNormal.bottomMargin = (int) ResourceImageGetter.getDimension(mContext,
					TypedValue.COMPLEX_UNIT_DIP, 5);
			 
			layoutNoticeFailHide = new android.widget.RelativeLayout.LayoutParams(
					0, 0);
			layoutNoticeFailHide.addRule(RelativeLayout.ALIGN_LEFT,
					R.id.textViewOtherName);
			layoutNoticeFailHide.addRule(RelativeLayout.ALIGN_BOTTOM,
					R.id.imageViewIcon);
			layoutNoticeFailHide.bottomMargin = (int) ResourceImageGetter.getDimension(mContext,
					TypedValue.COMPLEX_UNIT_DIP, 5);
		}

		/**
		 * Clears the adapter list before copying, so an empty or null mTempList leaves zero rows
		 * rather than stale ones.
		 */
		public void setList() {
			COM.LOGE(TAG, "ChatAdapter setList++");

			mAdapterList.clear();

			if (mTempList != null && mTempList.size() > 0) {

				COM.LOGE(TAG,
						"ChatAdapter mTempList.size:" + mTempList.size());

				mAdapterList.addAll(mTempList);
			} else {
				COM.LOGE(TAG, "ChatAdapter ERR mTempList:" + mTempList);
			}

			COM.LOGE(TAG, "ChatAdapter setList--");
		}

		public void remove(int pos) {

			// Bounds-checked so that a stale position from a ViewHolder is ignored instead of
			// throwing.
			if (pos < 0 || pos >= this.getCount()) {
				return;
			}

			mAdapterList.remove(pos);

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mAdapterList != null ? mAdapterList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		 
		android.widget.RelativeLayout.LayoutParams layoutNoticeFailNormal ;
		android.widget.RelativeLayout.LayoutParams layoutNoticeFailHide ;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;

			// Child views are looked up once for each inflated row and cached in the tag. The
			// long-click handler reads the same tag.
			if (convertView == null) {

				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_chat_main,
						null);
				vh.headIcon = (ImageView) convertView
						.findViewById(R.id.imageViewIcon);
				vh.quietIcon = (ImageView) convertView
						.findViewById(R.id.flashview);

				// 消息数量
				vh.layoutNumber = (RelativeLayout) convertView
						.findViewById(R.id.layoutNumber);
				vh.imageViewChatNotice = (ImageView) convertView
						.findViewById(R.id.imageViewChatNotice);
				vh.imageViewSendFailNotice = (ImageView) convertView
						.findViewById(R.id.imageViewSendFailNotice);
				vh.number = (TextView) convertView.findViewById(R.id.textView1); 

				vh.name = (TextView) convertView
						.findViewById(R.id.textViewOtherName);
				vh.message = (TextView) convertView
						.findViewById(R.id.textViewMessage);
				vh.time = (TextView) convertView
						.findViewById(R.id.textViewTime);
				vh.draft = (TextView) convertView
						.findViewById(R.id.TextViewDraft);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			

			// Set on every bind because a recycled view may have shown a different row; deleting
			// relies on pos and id being current.
			vh.pos = position;

			ChatMessage msg = mAdapterList.get(position);

			// Sender prefix for group-style rows. For example, a name of "Ann" puts "Ann : "
			// before the preview, while friend one-to-one rows leave it empty.
			String name = "";

			// 显示头像（2种可能）

			if (msg.gid == 0 && msg.isfriend == 0 && !isNotFriendList) {

				// 显示固定头像
				vh.headIcon.setImageResource(R.drawable.ic_chatstranger);

				// A one-to-one row with a non-friend, shown only in the full list, uses the fixed
				// stranger avatar and takes its title from gname.
				vh.name.setText(msg.gname);

				if (msg.name == null || msg.name.equals("")) {
					name = "";
				} else {
					name = msg.name + " : ";
				}

			} else {

				if (msg.gid != 0) {
					vh.name.setText(msg.gname);

					if (msg.name == null || msg.name.equals("")) {
						name = "";
					} else {
						name = msg.name + " : ";
					}

					// Public groups load a downloaded avatar with the "_s" suffix, falling back to
					// the default group image. Private groups use the member-count icon, temporary
					// groups use a fixed image, and any other type uses the default.
					if (msg.gtype == ChatMessage.GTYPE_PUBLIC_GROUP) {
						// 自动下载并显示头像
						BitmapCache.SetImageView(vh.headIcon, R.drawable.default_group_s, msg.gface + "_s", mDownloadListener);
						
					} else if (msg.gtype == ChatMessage.GTYPE_PRIVATE_GROUP) {
						// 显示固定头像
						setPrivateGroupIcon(vh, msg.members);
					} else if (msg.gtype == ChatMessage.GTYPE_TEMP_GROUP) {
						vh.headIcon.setImageResource(R.drawable.tempgavatar);
					} else {
						vh.headIcon.setImageResource(R.drawable.default_group_s);
					}

				} else {

					// 自动下载并显示头像
					BitmapCache.SetImageView(vh.headIcon, R.drawable.default_avatar_s, msg.from_face + "_s", mDownloadListener);
					
					vh.name.setText(msg.name);
				}

			}

			vh.id = msg.id;

			// 勿扰标识显示
			boolean isQueit = mSQLiteHelper.isQueit(msg.from_uid, msg.gid,
					msg.gtype);

			// Uses INVISIBLE rather than GONE, so the row layout does not shift between quiet and
			// normal conversations.
			if (isQueit) {
				vh.quietIcon.setVisibility(View.VISIBLE);
			} else {
				vh.quietIcon.setVisibility(View.INVISIBLE);
			}

			String time = TimeUtils.getDiaryTime(mContext, msg.time);

			vh.time.setText(time);

			// 显示 acount及dot
			if (msg.new_msg_count != 0) {
				vh.layoutNumber.setVisibility(View.VISIBLE);

				// Counts above 99 show only a dot background with no number. For example, 120
				// shows a dot and 7 shows "7".
				if (msg.new_msg_count > 99) {
					vh.imageViewChatNotice
							.setImageResource(R.drawable.numberbk_notice_dot);
					vh.number.setText("");
				} else {
					vh.imageViewChatNotice
							.setImageResource(R.drawable.chat_notice);
					vh.number.setText(msg.new_msg_count + "");
				}

			} else {
				vh.layoutNumber.setVisibility(View.GONE);
			}

			// A failed send shows the icon at full size. The other states swap in the zero-size
			// params, so the invisible icon takes no room.
			if (ChatMessage.SEND_STATUS_FAIL == msg.send_status) { // 发送失败
				vh.draft.setVisibility(View.GONE);
				vh.imageViewSendFailNotice.setLayoutParams(layoutNoticeFailNormal);
				vh.imageViewSendFailNotice.setVisibility(View.VISIBLE);
			} else if (ChatMessage.SEND_STATUS_DRAFT == msg.send_status) {// 草稿
				vh.draft.setVisibility(View.VISIBLE);
				vh.imageViewSendFailNotice.setLayoutParams(layoutNoticeFailHide);
				vh.imageViewSendFailNotice.setVisibility(View.INVISIBLE);
			} else {
				vh.draft.setVisibility(View.GONE);
				vh.imageViewSendFailNotice.setLayoutParams(layoutNoticeFailHide);
				vh.imageViewSendFailNotice.setVisibility(View.INVISIBLE);
			}

			// 显示Message
			switch (msg.type) {
			case ChatMessage.TYPE_TEXT:
				// Turns emoticon codes in the text into images. If replace returns null, the plain
				// prefixed text is shown instead.
				CharSequence ss = EmotionUtils.getInstance(getActivity())
						.replace(name + msg.message);
				vh.message.setText(ss == null ? (name + msg.message) : ss);
				break;

			case ChatMessage.TYPE_PIC:
			case ChatMessage.TYPE_HOT_PIC:
				vh.message.setText(name + strPic);
				break;

			case ChatMessage.TYPE_AUDIO:
				vh.message.setText(name + strAudio);
				break;
			case ChatMessage.TYPE_LOCATION:
				vh.message.setText(name + strLocation);
				break;

			case ChatMessage.TYPE_CARD: {
				if (msg.message != null) {
					// A card message counts as well formed when it splits on "|" into at least two
					// parts. Only then is its title shown.
					String strings[] = msg.message.split("\\|");

					if (strings.length >= 2) {
						vh.message.setText(name + msg.title);
					} else {
						vh.message.setText(name + strCardUnknow);
					}
				} else {
					vh.message.setText(name + strCardUnknow);
				}
			}
				break;

			case ChatMessage.TYPE_GIFT:
				vh.message.setText(name + strGift);
				break;

			case ChatMessage.TYPE_INFORM:
				// Informational messages are shown without the sender prefix.
				vh.message.setText(msg.message);
				break;
			case ChatMessage.TYPE_SHARE:
				vh.message.setText(name + msg.title);
				break;

			default:
				vh.message.setText("");
				break;
			}

			return convertView;
		}

		class ViewHolder {
			int pos;
			int id;
			ImageView quietIcon;
			ImageView headIcon;
			RelativeLayout layoutNumber;
			TextView number;
			ImageView numberIcon;
			ImageView imageViewChatNotice;
			ImageView imageViewSendFailNotice;
			TextView name;
			TextView message;
			TextView time;
			TextView draft;
		}

		/**
		 * Passed to BitmapCache for each avatar. Each finished download schedules a redraw of the
		 * whole list rather than updating a single row.
		 */
		DownloadTask.DownloadListener mDownloadListener = new DownloadTask.DownloadListener() {

			@Override
			public void onFinish(String url, byte[] bytes) {
				
				// Download callbacks may arrive off the UI thread, and after the fragment is detached.
				Activity activity = getActivity();
				// A null activity means the fragment is detached, so the redraw is skipped.
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshDownloadImage();
						}
					});
				}
			}

			@Override
			public void onError(String url, Exception e) {

			}
		};

	}

	Thread mRefreshAdapterThread;
	int mForceRefreshCount = 0;

	/**
	 * Debounces redraws after downloads. Each call interrupts the previous waiting thread and
	 * starts a new one that sleeps 5 seconds and then notifies the adapter, so a burst of
	 * downloads gives one redraw. If more than six threads have been started without one
	 * finishing, the next skips the sleep, redraws at once and resets the count.
	 */
	public Thread refreshDownloadImage() {

		if (mRefreshAdapterThread != null) {
			mRefreshAdapterThread.interrupt();
		}

		mRefreshAdapterThread = new Thread(new Runnable() {
			@Override
			public void run() {

				++mForceRefreshCount;

				if (mForceRefreshCount <= 6) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}

				mForceRefreshCount = 0;

				// Read once into a local, because onDestroy may set mContext to null while this
				// thread runs.
				Activity context = mContext;
				if (context != null) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
						}
					});
				}
			}
		});

		mRefreshAdapterThread.start();

		return mRefreshAdapterThread;
	}

	// 获取消息列表
	Observer mGetChatListObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			
			

			// The observer casts its data to Boolean, matching what getChatMessageList returns.
			// The adapter is rebuilt from mTempList whether the value is true or false.
			boolean bHaveNewMessage = (Boolean) data;
			 
			
			COM.LOGE(TAG, "mGetChatListObserver update bHaveNewMessage:"
					+ bHaveNewMessage);

			if (mAdapter != null) {
				mAdapter.setList();
				mAdapter.notifyDataSetChanged();

				if (mAdapter.getCount() > 0 && mListView != null) {
					mListView.setVisibility(View.VISIBLE);
				}
			} else {
				COM.LOGE(TAG,
						"mGetChatListObserver update ERR mAdapter == null!");
			}

			if (mContext == null) {
				COM.LOGE(TAG, "mContext == null");
			}

		}
	};

	// 后台读取最近联系人列表
	class GetChatMessageListTask extends BaseTask {

		/**
		 * The url is only forwarded to BaseTask; refresh passes an empty string.
		 */
		public GetChatMessageListTask(String url) {
			super(url);
		}

		@Override
		public Object doInBackground(Object... params) {
			super.doInBackground(params);

			return getChatMessageList();
		}

		@Override
		public void onFinish(Object result) {
			super.onFinish(result);
		}
	}

	String strGift;
	String strLocation;
	String strPic;
	String strAudio;
	String strCardPerson;
	String strCardGroup;
	String strCardUnknow;

	@Override
	public void update(Observable observable, Object data) {
		if (data != null) {
			String s = (String) data;

			if (!s.equals("RESULT_OK")) {
				ToastAPI.showShort(getActivity(), s);
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
	}

	DialogAPI.ConfirmDialogListener listener = new DialogAPI.ConfirmDialogListener() {

		@Override
		public void onOK(Object obj) {
			// Deletes the database row by id first, then removes the row at the holder's position
			// from the adapter, which redraws the list. The list is not reloaded from the
			// database.
			if (obj != null) {
				ChatAdapter.ViewHolder vh = (ChatAdapter.ViewHolder) obj;
				SQLiteHelper.getInstance(getActivity()).deleteChatMessageRecent(vh.id);
				mAdapter.remove(vh.pos);
				ToastAPI.showShort(getActivity(), R.string.delete_ok);
			}
		}

		@Override
		public void onCancel(Object obj) {
		}

	};

	public void setPrivateGroupIcon(ChatAdapter.ViewHolder vh, int members) {
		vh.headIcon.setImageResource(getPrivateGroupIconRes(members));
	}

	// 获取私密群固定头像资源
	public static int getPrivateGroupIconRes(int members) {
		// With ten icons, 4 members gives index 4, 15 gives the last icon, and -1 gives the first.
		int res = R.drawable.privategavatar_3;
		if (members >= 0 && members < privateGroupIcons.length) {
			res = privateGroupIcons[members];
		}else if (members >= privateGroupIcons.length) {
			//最后一个最大的
			res = privateGroupIcons[privateGroupIcons.length-1];
		}else{
			res = privateGroupIcons[0];
		}
		return res;
	}
	
	
	@Override
	public void onDestroy() {
		
		// Cleared before the superclass call, so the refresh thread skips posting to a destroyed
		// activity.
		mContext = null;
		COM.LOGE(TAG, "onDestroy");
		super.onDestroy();
	}
}
