/*
 * Binds a list of saved CollectItem entries to list rows. Each row comes from one layout that
 * holds both a news block and a forum-thread block. getView inflates a row once and caches its
 * child views in a ViewHold stored as the row's tag. On every bind it shows only the block that
 * matches the item's type. The constructor keeps the caller's list by reference, so rows show
 * whatever that list holds when they are drawn.
 */
package com.evlevo.m6park.historyandcollect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.R;
import com.evlevo.m6park.types.CollectItem;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.ThreadList;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

	/**
	 * Declared as a list of CollectItem, but the constructor takes a raw ArrayList, so each
	 * element is only cast to CollectItem when getView reads it.
	 */
	ArrayList<CollectItem> mList;
	Context context;
	LayoutInflater mInflater;
	String bytes;
	int type;
	
	public HistoryAdapter(Context context, ArrayList list, int type) {
		super();
		this.mList = list;
		this.context = context;
		this.type = type;
		bytes = context.getResources().getString(R.string.forumlist_bytes);
		mInflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows and getView never reads a
		// null mList. Otherwise the count is the list size.
		return (mList == null || mList.size() == 0) ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHold viewHolder=null;
		if (convertView==null) {
			// With no parent passed, the layout attributes on the XML root are not applied to the
			// inflated row.
			convertView = mInflater.inflate(R.layout.historyadapter, null);
			viewHolder = new ViewHold();
			// 加载新闻列表项
			viewHolder.newsItem = (RelativeLayout) convertView
					.findViewById(R.id.newsItem);
			viewHolder.newsTitle = (TextView) convertView
					.findViewById(R.id.newsTitle);
			viewHolder.newsTime = (TextView) convertView
					.findViewById(R.id.newsTime);

			// 加载论坛列表项
			viewHolder.forumItem = (LinearLayout) convertView
					.findViewById(R.id.forumItem);
			viewHolder.threadPoster = (TextView) convertView
					.findViewById(R.id.textviewUserName);
			viewHolder.threadTitle = (TextView) convertView
					.findViewById(R.id.textViewThreadTitle);
			viewHolder.threadTime = (TextView) convertView
					.findViewById(R.id.textViewTim);
			viewHolder.threadCommentCounts = (TextView) convertView
					.findViewById(R.id.textViewCommentCoun);
			viewHolder.threadReadCounts = (TextView) convertView
					.findViewById(R.id.textViewReadCoun);
			viewHolder.threadBytes = (TextView) convertView
					.findViewById(R.id.textviewBytes);
			viewHolder.threadReads = (LinearLayout) convertView
					.findViewById(R.id.thread_reads);
			viewHolder.threadViews = (LinearLayout) convertView
					.findViewById(R.id.thread_views);

			// The thread counters and their containers use INVISIBLE rather than GONE, so they
			// keep their space in the row. No bind makes them visible again, so setting this once
			// per inflated row is enough.
			viewHolder.threadReads.setVisibility(View.INVISIBLE);
			viewHolder.threadViews.setVisibility(View.INVISIBLE);

			viewHolder.threadTime.setVisibility(View.INVISIBLE);
			viewHolder.threadCommentCounts.setVisibility(View.INVISIBLE);
			viewHolder.threadReadCounts.setVisibility(View.INVISIBLE);
			viewHolder.threadBytes.setVisibility(View.INVISIBLE);
			
			// 新闻和论坛项默认隐藏
			viewHolder.newsItem.setVisibility(View.GONE);
			viewHolder.forumItem.setVisibility(View.GONE);
			
			// Storing the holder in the tag lets a recycled convertView skip every findViewById
			// lookup above.
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHold)convertView.getTag();
		}
		 CollectItem currentItem = mList.get(position);
		// TYPE_NEWS is news, and every other value is drawn as a forum thread. Both blocks are set on
		// every bind because a recycled row may still show the other type.
		if (currentItem.type == CollectItem.TYPE_NEWS) {
			 NewsListItem temp=currentItem.getNewsItem();
			viewHolder.newsItem.setVisibility(View.VISIBLE);
			viewHolder.forumItem.setVisibility(View.GONE);
			viewHolder.newsTitle.setText(temp.title);
			// The time line shows the fixed news string resource, not a time taken from the item.
			viewHolder.newsTime.setText(R.string.news);
		}else {
			ThreadList temp  = currentItem.getThreadItem();
			viewHolder.newsItem.setVisibility(View.GONE);
			viewHolder.forumItem.setVisibility(View.VISIBLE);
			// Only the poster name and subject are filled for threads; the hidden counter fields
			// keep whatever the layout gives them.
			viewHolder.threadPoster.setText(temp.bbsname);
			viewHolder.threadTitle.setText(temp.subject);
		}
		return convertView;
	}

	/**
	 * Caches one row's child views. The news fields and the thread fields belong to the two blocks
	 * of the same row layout.
	 */
	public class ViewHold {
		RelativeLayout newsItem;
		TextView newsTitle; // 新闻标题
		TextView newsTime; // 新闻发布时间

		LinearLayout forumItem;
		TextView threadTime; // 帖子发布时间
		TextView threadCommentCounts; // 帖子回复数
		TextView threadReadCounts;// 帖子阅读数
		TextView threadBytes;
		TextView threadTitle;// 帖子标题
		TextView threadPoster;
		LinearLayout threadReads;
		LinearLayout threadViews;
	}

}
