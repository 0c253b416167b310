/*
 * Shows either the browsing history or the collected items in a list drawn by HistoryAdapter, and
 * opens the matching detail screen when a row is tapped. The entries are read once from the SQLite
 * helper. The mode comes from the "type" intent extra. initContentView reads that extra and sets
 * the layout, and initView needs both done first, because it looks up views and picks the query by
 * type. The same list object feeds the adapter and the click handler, so a tapped position maps
 * straight to its entry.
 */
package com.evlevo.m6park.historyandcollect;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.forum.ForumDetailActivity;
import com.evlevo.m6park.news.NewsDetailActivity;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.util.ArrayList;

public class HistoryCollectAcitivty extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Values for the "type" extra; any other value loads no list.
	 */
	public static final int TYPE_HISTORY = 0;
	public static final int TYPE_COLLECT = 1;
	
	Context context;
	ArrayList<CollectItem> mDataList;
	HistoryAdapter mAdapter;
	ListView mList;
	PulltoRefreshView mPtr;
	LinearLayout back;
	TextView title;
	int type;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = HistoryCollectAcitivty.this;
		initView();
		mAdapter = new HistoryAdapter(context, mDataList, type);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CollectItem temp=mDataList.get(position);
				// Items whose type is neither TYPE_NEWS nor TYPE_THREAD do nothing on click.
				if (temp.type == CollectItem.TYPE_NEWS) {
					NewsDetailActivity.startActivity(context, temp.getNewsItem());
				}else if (temp.type == CollectItem.TYPE_THREAD) {
					ThreadList item = temp.getThreadItem();
					// The thread's bbsid is passed together with the thread item itself.
					ForumDetailActivity.startActivity(context,
							item.bbsid, item);
				}
			}
		});
	}

	public void initView(){
		mList = (ListView) findViewById(R.id.listView2);
		title = (TextView) findViewById(R.id.forumlist_title);
		back = (LinearLayout)findViewById(R.id.layoutArrowback);
		mPtr = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
		// Both pull gestures are turned off, so the list is loaded only here and never refreshed
		// from the view.
		mPtr.setEnablePullLoadMoreDataStatus(false);
		mPtr.setEnablePullTorefresh(false);
		back.setOnClickListener(this);
		
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase(); 
		switch (type) {
		case TYPE_HISTORY:
			title.setText(R.string.MySettingActivity_history);
			 mDataList = SQLiteHelper.getInstance(context).getHistoryList(db, null);
			break;
		case TYPE_COLLECT:
			title.setText(R.string.MySettingActivity_collect);
			mDataList = SQLiteHelper.getInstance(context).getCollectItemList(db, null);
			break;
		// An unknown type leaves mDataList null and the title unchanged; the adapter then reports
		// zero rows.
		default:
			break;
		}
	}
	
	
	@Override
	public int initContentView(){
		getBundle();
		setContentView(R.layout.layout_history_and_collect);
		return 0;
	}
	
	public void getBundle(){
		Intent intent = getIntent();
		// A missing extra falls back to the history mode.
		type = intent.getIntExtra("type", TYPE_HISTORY);
	}

	@Override
	public void initParams() {
		
	}

	public static void startActivity(Context context, int type) {
		// A null context starts nothing.
		if(context!=null){
			Intent intent = new Intent(context, HistoryCollectAcitivty.class);
			intent.putExtra("type", type);
			context.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the back arrow is registered with this listener, in initView.
		case R.id.layoutArrowback:
			finish();
			break;

		default:
			break;
		}
	}
	
}
