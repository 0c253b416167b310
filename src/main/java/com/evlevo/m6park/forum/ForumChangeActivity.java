/*
 * Lets the user choose which forums to follow from a grid built from the list passed in under
 * "INTENT_OBJ". onCreate reads that list, loads the stored followed forums through SQLiteHelper
 * and marks each list item whose bbsid matches one of them. Tapping a cell flips that item's
 * isFollowed flag and redraws the grid. OK rewrites the followed table from the flags, while Back
 * closes the screen without saving.
 */
package com.evlevo.m6park.forum;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.ArrayList;

public class ForumChangeActivity extends BaseActivity implements View.OnClickListener{
	
	GridView mGridView;
	
	ArrayList<ForumMainListItem> mList;
	ArrayList<ForumMainListItem> mListFollowed;
	
	ForumAdapter mAdapter;
	SQLiteHelper mSQLiteHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getBundles must run first, because the matching loop below walks mList.
		getBundles();
		mGridView = (GridView)findViewById(R.id.gridView);
		mAdapter = new ForumAdapter(this);
		mGridView.setAdapter(mAdapter);
		
		View view  = findViewById(R.id.layoutBack);
		view.setOnClickListener(this);
		findViewById(R.id.layoutOK).setOnClickListener(this);
		
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		SQLiteDatabase database = mSQLiteHelper.getWritableDatabase();
		mListFollowed = mSQLiteHelper.getFollowedList(database, mListFollowed);
		// The nested loop only ever sets isFollowed to true, so a flag already true on a passed-in
		// item stays true even without a stored match. With 5 forums and 3 stored entries it makes
		// 15 bbsid comparisons.
		for(ForumMainListItem item : mList ){
			for(ForumMainListItem itemFollowed : mListFollowed ){
				if(item!=null && itemFollowed!=null && item.bbsid!=null && item.bbsid.equals(itemFollowed.bbsid)){
					item.isFollowed = true;
				}
			}
		}
	}

	@Override
	public int initContentView() {
		// Uses the same layout as ForumFollowSetActivity.
		setContentView(R.layout.activity_forum_set);
		return 0;
	}

	@Override
	public void initParams() {
		
	}
	public void getBundles() {
		// Unchecked cast of the serialized extra; mList is null when the intent carries no such
		// extra.
		mList = (ArrayList<ForumMainListItem>) getIntent().getSerializableExtra("INTENT_OBJ");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutBack:
			finish();
			break;
		case R.id.layoutOK:
			// A null or empty list leaves the stored follows untouched. Otherwise the table is
			// cleared before the inserts, so afterwards it holds exactly the items flagged now.
			if(mList!=null && mList.size()>0){
				SQLiteDatabase database = mSQLiteHelper.getWritableDatabase();
				mSQLiteHelper.clearFollowedForm(database);
				
				for(ForumMainListItem item : mList ){
					if(item!=null && item.isFollowed){
						mSQLiteHelper.insertFollowedForum(database, item);
					}
				}
			}
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Binds each mList entry to a grid cell. The cells and the click listener work on the same
	 * item objects, so a flag flipped by a tap is the one that OK later saves.
	 */
	public class ForumAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		int selectColor;
		int unselectColor;
		public ForumAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources resources = context.getResources();
			selectColor = resources.getColor(R.color.followed_select);
			unselectColor = resources.getColor(R.color.white);
		}
		@Override
		public int getCount() {
			return mList != null && mList.size() != 0 ? mList.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the forum; the click listener reaches the
			// forum through the ViewHolder.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.forum_set_item, null);
				viewHolder.textViewName = (TextView) view.findViewById(R.id.textViewName);
				viewHolder.imageViewFollow = (ImageView) view.findViewById(R.id.imageViewFollow);
				
				viewHolder.layoutItem = view.findViewById(R.id.layoutItem);
				viewHolder.layoutItem.setOnClickListener(mItemClick);
				// The clickable layout carries the holder as its tag so that mItemClick can find
				// the item bound to this cell.
				viewHolder.layoutItem.setTag(viewHolder);
				
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			if (mList != null) {
				ForumMainListItem item = mList.get(index);
				if (item != null) {
					viewHolder.textViewName.setText(item.bbsname);
					// Rebinding replaces the holder's item, so a tap on a recycled cell acts on
					// the forum it now shows.
					viewHolder.item = item;
					if(item.isFollowed){
						viewHolder.layoutItem.setBackgroundColor(selectColor);
						viewHolder.imageViewFollow.setImageResource(R.drawable.btn_followed);
					}
					else{
						viewHolder.layoutItem.setBackgroundResource(R.drawable.bg_block);
						viewHolder.imageViewFollow.setImageResource(R.drawable.btn_follow);
					}
				}
			}
			return view;
		}
		
		View.OnClickListener mItemClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ViewHolder holder = (ViewHolder)v.getTag();
				if(holder!=null && holder.item != null ){
					// Flipping the shared item and calling notifyDataSetChanged redraws the
					// visible cells with their new background and icon.
					holder.item.isFollowed = !holder.item.isFollowed;
					notifyDataSetChanged();
				}
			}
		};

		public class ViewHolder {
			TextView textViewName;
			ImageView imageViewFollow;
			
			ForumMainListItem item;
			View layoutItem;
		}
	}

}
