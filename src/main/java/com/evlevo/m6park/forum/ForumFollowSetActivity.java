/*
 * Shows the forums from the "INTENT_OBJ" list in a grid and works in one of two modes chosen by
 * "INTENT_TYPE". In TYPE_SET mode it is a follow editor: stored follows are loaded through
 * SQLiteHelper and matched by bbsid, taps flip isFollowed, and OK rewrites the followed table from
 * the flags. In TYPE_CHANGE mode the OK button is hidden, and a tap sends the tapped forum back to
 * the caller as the result and closes the screen. The static starters put the list and the mode
 * into the extras that getBundles reads.
 */
package com.evlevo.m6park.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class ForumFollowSetActivity extends BaseActivity implements View.OnClickListener{
	
	GridView mGridView;
	
	ArrayList<ForumMainListItem> mList;
	ArrayList<ForumMainListItem> mListFollowed;
	
	ForumAdapter mAdapter;
	SQLiteHelper mSQLiteHelper;
	
	public static final int TYPE_SET = 0;
	public static final int TYPE_CHANGE = 1;
	/**
	 * Starts as TYPE_SET; getBundles overwrites it from the intent and falls back to TYPE_SET when
	 * no type was passed.
	 */
	public int mType = TYPE_SET;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getBundles must come first: mType decides how the OK button is set up below, and the
		// matching loop walks mList.
		getBundles();
		// The adapter's click listener uses mContext to finish this activity after a forum is
		// picked.
		mContext = this;
		mGridView = (GridView)findViewById(R.id.gridView);
		mAdapter = new ForumAdapter(this);
		mGridView.setAdapter(mAdapter);
		
		View view  = findViewById(R.id.layoutBack);
		view.setOnClickListener(this);
		View layoutOK = findViewById(R.id.layoutOK);
		// Only TYPE_SET saves through OK. Any other type hides the button, which still keeps its
		// space in the layout.
		if(mType == TYPE_SET){
			layoutOK.setOnClickListener(this);
		}
		else{
			layoutOK.setVisibility(View.INVISIBLE);
		}
		
		
		mSQLiteHelper = SQLiteHelper.getInstance(this);
		SQLiteDatabase database = mSQLiteHelper.getWritableDatabase();
		mListFollowed = mSQLiteHelper.getFollowedList(database, mListFollowed);
		// Matching runs in both modes, but only TYPE_SET displays the flags. It sets flags to true
		// and never clears them.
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
		setContentView(R.layout.activity_forum_set);
		return 0;
	}

	@Override
	public void initParams() {
		
	}
	
	/**
	 * A null context starts nothing; the list and the type travel as intent extras.
	 */
	public static void startActivity(Context activity, ArrayList<ForumMainListItem> list, int type ){
		if(activity!=null){
			Intent intent = new Intent(activity, ForumFollowSetActivity.class);
			intent.putExtra("INTENT_OBJ", list);
			intent.putExtra("INTENT_TYPE", type);
			activity.startActivity(intent);
		}
	}
	/**
	 * Takes the same extras as startActivity. Used with TYPE_CHANGE, it lets the caller's
	 * onActivityResult receive the picked forum under "INTENT_OBJ" together with RESULT_OK.
	 */
	public static void startActivityForResult(Activity activity, ArrayList<ForumMainListItem> list, int type, int requestCode ){
		if(activity!=null){
			Intent intent = new Intent(activity, ForumFollowSetActivity.class);
			intent.putExtra("INTENT_OBJ", list);
			intent.putExtra("INTENT_TYPE", type);
			activity.startActivityForResult(intent, requestCode);
		}
	}
	public void getBundles() {
		Intent intent = getIntent();
		mList = (ArrayList<ForumMainListItem>) intent.getSerializableExtra("INTENT_OBJ");
		// A missing type extra falls back to TYPE_SET.
		mType = intent.getIntExtra("INTENT_TYPE", TYPE_SET);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutBack:
			finish();
			break;
		case R.id.layoutOK:
			// A null or empty list leaves the stored follows untouched. Otherwise the table is
			// cleared before the inserts, so afterwards it matches the current flags exactly.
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
	ForumFollowSetActivity mContext;
	
	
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
			// Returns the position itself, not the forum; taps reach the forum through the
			// ViewHolder.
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
				// The holder is the tag of the clickable layout so that mItemClick can find the
				// item bound to this cell.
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
					// In TYPE_SET the cell shows its follow state. In the other mode every cell
					// gets the selector background and the follow icon is hidden.
					if(mType== TYPE_SET){
						if(item.isFollowed){
							viewHolder.layoutItem.setBackgroundColor(selectColor);
							viewHolder.imageViewFollow.setImageResource(R.drawable.btn_followed);
						}
						else{
							viewHolder.layoutItem.setBackgroundResource(R.drawable.bg_block);
							viewHolder.imageViewFollow.setImageResource(R.drawable.btn_follow);
						}
					}
					else{
						viewHolder.layoutItem.setBackgroundResource(R.drawable.bg_block_selector);
						viewHolder.imageViewFollow.setVisibility(View.INVISIBLE);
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
					// The mode decides what a tap means: in TYPE_SET it toggles the flag and
					// redraws, otherwise it picks the forum and returns it.
					if(mType== TYPE_SET){
						holder.item.isFollowed = !holder.item.isFollowed;
						notifyDataSetChanged();
					}
					else{
						// Return the picked forum to the caller.
						Intent intent = new Intent();
						intent.putExtra("INTENT_OBJ", holder.item);
						// setResult is called before finish so that the picked forum goes back to
						// the caller when the activity closes.
						setResult(RESULT_OK, intent);
						if(mContext!=null){
							mContext.finish();
						}
					}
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
