/*
 * Hosts the forum screen: a row of three tab headers above a ViewPagerFixed whose pages come from
 * SectionsPagerAdapter. When the pager settles on a page, its page-change listener calls
 * setSelect, which recolours the headers and shows only the matching underline. Tab positions 0 to
 * 2 are shared by the ID constants, the header and underline arrays and the adapter's fragment
 * cache, so all of them must keep the same order. Clicks on the video and suggest headers open
 * ForumListActivity with the matching type rather than moving the pager.
 */
package com.evlevo.m6park.forum;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevo.m6park.R;
import com.evlevo.m6park.widget.ViewPagerFixed;

public class ForumActivity extends FragmentActivity implements View.OnClickListener{
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so the activity's default key handling is
		// not run here and every key is reported as not consumed.
		return false;
	}
	
	Context context;
	SectionsPagerAdapter mSectionsPagerAdapter;
	ViewPagerFixed mViewPager;

	public static final int ID_FORUM_ALL = 0;
	public static final int ID_FORUM_VIDEO = 1;
	public static final int ID_FORUM_SUGGEST = 2;

	/**
	 * Caches one fragment per tab position; SectionsPagerAdapter.getItem fills a slot the first
	 * time that position is asked for and returns the same fragment afterwards.
	 */
	public Fragment[] mFragmentArray = new Fragment[3];

	TextView[] mTextTitle = new TextView[3];
	View[] mTabLine = new View[3];
	int textColorSelect;
	int textColorDefault;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_forum);
		
		Resources rs = getResources();
		textColorSelect = rs.getColor(R.color.news_tab_text_select);
		textColorDefault = rs.getColor(R.color.news_tab_text_default);
		
		// Index i of the title and underline arrays must belong to tab position i, because
		// setSelect indexes both arrays with the pager position.
		mTextTitle[0] = (TextView)findViewById(R.id.textViewMainNews);
		mTextTitle[1] = (TextView)findViewById(R.id.textViewHotClick);
		mTextTitle[2] = (TextView)findViewById(R.id.textViewHotComment);
		
		mTabLine[0] = findViewById(R.id.tabline);
		mTabLine[1] = findViewById(R.id.tabline1);
		mTabLine[2]= findViewById(R.id.tabline2);
		
		// All three header layouts share this activity as their click listener, and onClick tells
		// them apart by view id.
		View layoutClick = findViewById(R.id.layoutHomeNews);
		layoutClick.setOnClickListener(this);
		findViewById(R.id.layoutVideo).setOnClickListener(this);
		findViewById(R.id.layoutSuggest).setOnClickListener(this);
		// Create the adapter that supplies the forum tab fragments.
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
	}
	
	/**
	 * A field initialiser runs when the activity is constructed, so this listener already exists
	 * when onCreate hands it to the pager.
	 */
	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int index) {
			setSelect(index);
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	

	public void setSelect(int idIndex) {
		// Indexes outside 0 to 2 are ignored, which keeps the loop below inside the three-element
		// arrays.
		if( idIndex<0 || idIndex>2){
			return;
		}
		// For example, setSelect(1) gives the second title the selected colour and shows tabline1,
		// while titles 0 and 2 get the default colour and their lines become INVISIBLE, still
		// taking up layout space.
		for(int i=0; i<=2; i++){
			if(i==idIndex){
				mTextTitle[i].setTextColor(textColorSelect);
				mTabLine[i].setVisibility(View.VISIBLE);
			}
			else{
				mTextTitle[i].setTextColor(textColorDefault);
				mTabLine[i].setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutSuggest:
			ForumListActivity.startActivity(context, null, false, "", "",ForumListActivity.TYPE_SUGGEST);
			break;
		case R.id.layoutVideo:
			ForumListActivity.startActivity(context, null, false, "", "",ForumListActivity.TYPE_VIDEO);
			break;
		// A click on layoutHomeNews arrives here and does nothing.
		default:
			break;
		}
	}
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case ID_FORUM_ALL:
				// Each branch builds its fragment only once and passes its own position under
				// "INTENT_INTEGER", so the TabForumFragment can tell which tab it serves.
				if (mFragmentArray[position] == null) {
					mFragmentArray[position] = new TabForumFragment();

					Bundle args = new Bundle();
					args.putInt("INTENT_INTEGER", position);

					mFragmentArray[position].setArguments(args);
				}
				break;
			case ID_FORUM_VIDEO:
				if (mFragmentArray[position] == null) {
					mFragmentArray[position] = new TabForumFragment();

					Bundle args = new Bundle();
					args.putInt("INTENT_INTEGER", position);

					mFragmentArray[position].setArguments(args);
				}
				break;
			case ID_FORUM_SUGGEST:
				if (mFragmentArray[position] == null) {
					mFragmentArray[position] = new TabForumFragment();

					Bundle args = new Bundle();
					args.putInt("INTENT_INTEGER", position);

					mFragmentArray[position].setArguments(args);
				}
				break;
			}
			return mFragmentArray[position];
		}

		@Override
		public int getCount() {
			// Only the first page is shown.
			return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case ID_FORUM_ALL:
				return getString(R.string.forum_all);
			case ID_FORUM_VIDEO:
				return getString(R.string.forum_video);
			case ID_FORUM_SUGGEST:
				return getString(R.string.forum_suggest);
			}
			// A position without a matching constant has no title and gets null.
			return null;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE reports every page as gone whenever the adapter's data set changes, so
			// the pager removes its pages and instantiates them again instead of keeping them in
			// place.
			return POSITION_NONE;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

	}
}
