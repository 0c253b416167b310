/*
 * Lists the stored user accounts, marks the one whose uid matches the global setting, and lets the
 * user switch the active account by tapping a row. initData loads the UserSetting rows from
 * SQLiteHelper and flags the current one. AccountAdapter and the row click handler both read that
 * same userList field. The footer row opens LoginActivity and the edit link opens
 * ManageAccountActivity, both for a result. An OK result reloads userList and refreshes the
 * adapter, so added or removed accounts appear.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.login.LoginActivity;
import com.evlevo.m6park.types.GlobalSetting;
import com.evlevo.m6park.types.UserSetting;
import com.evlevo.m6park.utils.SQLiteHelper;

import java.util.ArrayList;

public class AccountActivity extends BaseActivity implements View.OnClickListener{

		Context context;
		RelativeLayout addCount;
		ListView mList;
		AccountAdapter mAdapter;
		TextView edit;
		/**
		 * Request codes that let onActivityResult tell a return from LoginActivity (1) from a
		 * return from ManageAccountActivity (2).
		 */
		final static int REQUESTCODE = 1 ;
		final static int MANAGEACCOUNT = 2 ;

		/**
		 * Backing list for the adapter and the click handler. Each run of initData replaces it
		 * rather than editing it, and the selected flag on each entry decides which row shows the
		 * check mark.
		 */
		ArrayList<UserSetting> userList;

		LinearLayout back;
		LayoutInflater mInflater;
		LinearLayout footerLayout;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// context must be set before initView, because initView calls initData, which passes
			// context to SQLiteHelper.getInstance.
			context = this;
			initView();
			mInflater = getLayoutInflater();
			footerLayout = (LinearLayout) mInflater.inflate(R.layout.layout_account_footer,null);
			addCount = (RelativeLayout) footerLayout.findViewById(R.id.addCount);
			addCount.setOnClickListener(this);
			// The footer becomes a list row after the accounts, so with three accounts it sits at
			// position 3. onItemClick's bounds check skips it, and its own addCount listener
			// handles the tap.
			mList.addFooterView(footerLayout);
			mAdapter = new AccountAdapter(context);
			mList.setAdapter(mAdapter);
			mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// This check rules out the footer position, and a tap on the row that is
					// already selected does nothing, so the database is written only on a real
					// switch.
					if(position >= 0 && position < userList.size()){
						boolean selected = userList.get(position).mUserInfo.selected;
						if(!selected){
							// Every flag is cleared first so exactly one row ends up selected.
							for(int i = 0 ; i < userList.size(); i ++){
								userList.get(i).mUserInfo.selected = false ;
							}
							userList.get(position).mUserInfo.selected = true ;
							// The chosen account's face, auth code, uid and name are copied into
							// the global setting, which is created if none is stored yet. Saving
							// it makes the switch last beyond this screen.
							GlobalSetting gset = SQLiteHelper.getInstance(context).getGlobalSetting() ;
							if(gset == null){
								gset = new GlobalSetting();
							}
							gset.face = userList.get(position).mUserInfo.face ;
							gset.auth_code = userList.get(position).mUserInfo.authcode ;
							gset.uid = userList.get(position).mUserInfo.uid ;
							gset.uname = userList.get(position).mUserInfo.username ;

							SQLiteHelper.getInstance(context).insertGlobalSetting(gset);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			});
		}

		/**
		 * findViewById here needs layout_accountactivity, which initContentView sets. This method
		 * also loads userList, so the adapter created afterwards in onCreate already has data.
		 */
		public void initView(){
			mList = (ListView) findViewById(R.id.listView3);
			back = (LinearLayout) findViewById(R.id.layoutArrowback);
			edit = (TextView) findViewById(R.id.edit);
			back.setOnClickListener(this);
			edit.setOnClickListener(this);
			initData();
		}

		public void initData(){
			SQLiteDatabase db = SQLiteHelper.getInstance(context).getWritableDatabase();
			userList = SQLiteHelper.getInstance(context).getUserSettingList(db,null);
			GlobalSetting gset = SQLiteHelper.getInstance(context).getGlobalSetting() ;
			if(gset != null){
				for(int i = 0; i < userList.size(); i++){
					// The account whose uid equals the stored global uid is marked selected. If no
					// global setting exists, no row is marked here.
					if(gset.uid == userList.get(i).mUserInfo.uid){
						userList.get(i).mUserInfo.selected = true ;
					}
				}
			}
		}

		@Override
		public int initContentView() {

			setContentView(R.layout.layout_accountactivity);
			return 0;
		}

		@Override
		public void initParams() {

		}

		public class AccountAdapter extends BaseAdapter {

			LayoutInflater mInflater ; 
			AccountAdapter(Context context){
				mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}

			@Override
			public int getCount(){
				if(userList == null || userList.size() == 0){
					return 0 ;
				}
				return userList.size();
			}

			@Override
			public Object getItem(int position){
				// Returns null, so code that needs a row's account reads userList by position
				// instead of going through the adapter.
				return null;
			}

			@Override
			public long getItemId(int position){
				return 0 ;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent){
				ViewHold viewHolder = null ;
				if(convertView == null){
					convertView = mInflater.inflate(R.layout.accountadapter_layout, null);
					viewHolder = new ViewHold();
					viewHolder.selected = (ImageView) convertView.findViewById(R.id.account_selected);
					viewHolder.username = (TextView) convertView.findViewById(R.id.account_username) ;
					convertView.setTag(viewHolder);
				}else{
					viewHolder = (ViewHold)convertView.getTag();
				}

				if(position >= 0 && position < userList.size()){
					UserSetting mUser = userList.get(position);
					viewHolder.username.setText(mUser.mUserInfo.username);
					// INVISIBLE rather than GONE keeps the check mark's space, so names stay
					// aligned whether or not their row is selected.
					if(mUser.mUserInfo.selected) viewHolder.selected.setVisibility(View.VISIBLE);
					else viewHolder.selected.setVisibility(View.INVISIBLE);
				}

				return convertView ;
			}

			public class ViewHold {

				ImageView selected ;
				TextView username ;

			}
		}

		@Override
		public void onClick(View v){
			switch(v.getId()){
			case R.id.layoutArrowback:
				finish();
				break ;
			case R.id.addCount:
				Intent intent = new Intent(context,LoginActivity.class) ;
				startActivityForResult(intent,REQUESTCODE);
				break ;
			case R.id.edit:
				intent = new Intent(context,ManageAccountActivity.class);
				startActivityForResult(intent,MANAGEACCOUNT);
				break ;
			}
		}

		/**
		 * Lets other screens open this one; a null context is ignored.
		 */
		public static void startActivity(Context context){
			if( context != null){
				Intent intent = new Intent(context,AccountActivity.class);
				context.startActivity(intent);
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data){
			// A cancelled login or management screen leaves the list as it is.
			if(resultCode == Activity.RESULT_CANCELED) return ;
			// For both request codes userList is reloaded from the database and the list redrawn.
			// A result that is neither OK nor cancelled changes nothing.
			if(requestCode == REQUESTCODE && resultCode == Activity.RESULT_OK){
				initData();
				mAdapter.notifyDataSetChanged();
			}
			if(requestCode == MANAGEACCOUNT && resultCode == Activity.RESULT_OK){
				initData();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
