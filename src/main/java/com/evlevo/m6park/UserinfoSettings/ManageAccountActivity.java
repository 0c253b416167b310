/*
 * Lets the user tick stored accounts and delete them. initData wraps each UserSetting's UserInfo
 * in an AccountItem with its own selected flag in mArray, which the adapter and the row clicks
 * share. The delete button removes the ticked uids from SQLiteHelper and from mArray, then rereads
 * what is left. If nothing remains, the global uid is set to 0 and a broadcast is sent; otherwise
 * the first remaining account becomes the global one. Leaving by the arrow or the back key returns
 * RESULT_OK, which makes AccountActivity reload its list.
 */
package com.evlevo.m6park.UserinfoSettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserInfo;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.ArrayList;

public class ManageAccountActivity extends BaseActivity implements View.OnClickListener {

	Context context;
	ListView mList;
	Button btndelete;
	LinearLayout back;
	/**
	 * One entry per stored account. Its selected flag is the delete tick, separate from the
	 * UserInfo.selected flag that AccountActivity uses.
	 */
	ArrayList<AccountItem> mArray = new ArrayList<AccountItem>();
	ManageAccountAdapter mAdapter;
	ArrayList<UserSetting> userList;

	boolean backtomain = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// initData runs before the adapter is created, so the first draw already has every
		// account.
		initData();
		initView();
		mAdapter = new ManageAccountAdapter(context);
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Each tap flips the tick on that row only; ticking several rows marks them all
				// for deletion.
				boolean temp = mArray.get(position).selected ;
				mArray.get(position).selected = !temp;
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Appends to mArray without clearing it, so it runs once per screen. With no stored accounts
	 * mArray stays empty and the list shows nothing.
	 */
	public void initData(){
		SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
		userList = SQLiteHelper.getInstance(context).getUserSettingList(db,null);
		int size = userList.size();
		for(int i = 0 ; i < size; i ++){
			AccountItem item = new AccountItem();
			item.selected = false ;
			item.userInfo = userList.get(i).mUserInfo ;
			mArray.add(item);
		}
	}


	public void initView(){
		back = (LinearLayout) findViewById(R.id.layoutArrowback);
		btndelete = (Button) findViewById(R.id.button2);
		mList = (ListView) findViewById(R.id.manage_listview);

		btndelete.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public int initContentView() {

		setContentView(R.layout.layout_manageaccount);
		initView();
		return 0;
	}


	@Override
	public void initParams() {

	}


	
	public class AccountItem {
		public UserInfo userInfo;
		public boolean selected ;
	}
	
	public class ManageAccountAdapter extends BaseAdapter{
		LayoutInflater mInflater ; 
		ManageAccountAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			if(mArray == null || mArray.size() == 0) {
				return 0;
			} else {
				return mArray.size();
			}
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
			ViewHold viewHolder = null;
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.manageaccount_adapter, null);
				viewHolder = new ViewHold();
				viewHolder.selected = (ImageView)convertView.findViewById(R.id.isSelected);
				viewHolder.username = (TextView)convertView.findViewById(R.id.userlist_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHold)convertView.getTag();
			}
			viewHolder.username.setText(mArray.get(position).userInfo.username);
			if(mArray.get(position).selected){
				viewHolder.selected.setImageResource(R.drawable.btn_chioced);
			}else {
				viewHolder.selected.setImageResource(R.drawable.btn_unchioce);
			}
			return convertView;
		}
		
		
		public class ViewHold {
			TextView username;
			ImageView selected;
		}
	}
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.layoutArrowback:
			this.setResult(Activity.RESULT_OK);
			finish();
			break ;

		case R.id.button2:
			// The global setting is read before anything is deleted, so its other fields survive
			// when it is rewritten below.
			GlobalSetting gset = SQLiteHelper.getInstance(context).getGlobalSetting();
			int length = mArray.size();
			int uid ;
			// Database rows are deleted first, using uids taken from mArray while its indexes are
			// still unchanged.
			for(int i = 0; i < length; i ++){
				if(mArray.get(i).selected){
					uid = mArray.get(i).userInfo.uid ;
					SQLiteHelper.getInstance(context).deleteUserSetting(uid);
				}
			}
			// Example: ticks [false, true, true, false] remove index 1, step back, remove the item
			// that shifted into index 1, and leave two items.
			for(int i = 0; i < mArray.size(); i++){
				if(mArray.get(i).selected){
					mArray.remove(i);
					// the next item has shifted into index i
					i--;
				}
			}
			mAdapter.notifyDataSetChanged();
			SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
			// The remaining accounts are reread from the database rather than taken from mArray,
			// so the new active account comes from what is actually still stored.
			ArrayList<UserSetting> remainingList = SQLiteHelper.getInstance(context).getUserSettingList(db,null);
			if(remainingList==null || remainingList.size() == 0){
				if(gset == null) gset = new GlobalSetting();
				// With no accounts left, only uid is reset to 0 while face, auth code and name
				// keep their old values, and a broadcast with this action is sent.
				gset.uid = 0 ;
				SQLiteHelper.getInstance(context).insertGlobalSetting(gset);
				Intent intent = new Intent("M6PARK_BROADCAST_BACKTOMAIN");
				context.sendBroadcast(intent);
			} else {
				// After any delete the first remaining row becomes the active account, even when
				// the previously active one was not among those removed.
				UserSetting first = remainingList.get(0);
				if(gset == null) gset = new GlobalSetting();
				gset.face = first.mUserInfo.face ;
				gset.auth_code = first.mUserInfo.authcode ;
				gset.uid = first.mUserInfo.uid ;
				gset.uname = first.mUserInfo.username ;

				SQLiteHelper.getInstance(context).insertGlobalSetting(gset);
			}
			break ;
		}
	}
	
	public static void startActivity(Context context){
		if( context != null){
			Intent intent = new Intent(context,ManageAccountActivity.class);
			context.startActivity(intent);
		}
	}

	@Override
	public void onBackPressed(){
		this.setResult(Activity.RESULT_OK);
		super.onBackPressed();
	}
}
