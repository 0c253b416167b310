/*
 * Shows a list of ImageType entries as ViewPager pages and caches one ImageView per position in
 * views, building each one the first time it is shown from a downscaled bitmap. Tapping any photo
 * returns the current list to the calling Activity under the extra listfromdel with result code 1,
 * then finishes it. getItemPosition always returns POSITION_NONE, so the pager rebuilds every page
 * after a data change, and that works together with remove shifting the cached views.
 */
package com.evlevo.m6park.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.types.ImageType;
import com.evlevo.m6park.widget.pview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.HashMap;

public class DeletePhotoAdapter extends PagerAdapter {

	HashMap<String,View> viewMap = new HashMap<String,View>();
	private ArrayList<ImageType> mList;
	Activity mContext;
	private View [] views;
	public DeletePhotoAdapter(Activity context,ArrayList<ImageType> list) {
		this.mList = list;
		mContext = context;
		if (mList != null && mList.size() > 0) {
			// For a null or empty list views stays null; getCount is then 0, so the pager never
			// requests an item.
			views = new View[mList.size()];
		}
	}
	
	/**
	 * Shifts cached views left over the removed slot. For example, with length 4 and vid 1, slots
	 * 1 and 2 take the views from 2 and 3, and slot 3 keeps its old view. Removing the last slot
	 * just clears it. The array never shrinks, and mList is left alone.
	 */
	public void remove(int vid){
		int maxlen = views.length;
		if(vid >= 0 && vid < maxlen){
			if(vid == maxlen-1){
				views[vid] = null;
			}else{
				for(int i = vid;i<maxlen-1;i++){
					if(i+1 < maxlen){
					views[i] = views[i+1];
					}
				}
			}
		}
	}
	View.OnClickListener mfinishClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.putExtra("listfromdel", mList);
			mContext.setResult(1, intent);
			mContext.finish();
		}
	};

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	public class ViewHolder {
		PhotoViewAttacher viewAttacher;
	}

	public View createItemView(int position) {
		ImageView iv = new ImageView(mContext);

		final PhotoViewAttacher viewAttacher = new PhotoViewAttacher(iv);
		iv.setTag(viewAttacher);
		try{
		Bitmap bm = COM.BitmapPathToSamllBitmap(mList.get(position).getPath());
		iv.setImageBitmap(bm);
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		viewAttacher.setOnClickListener(mfinishClickListener);
		return iv;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		if(views[position] == null){
			views[position] = createItemView(position);
		}

		((ViewPager) container).addView(views[position], 0);
		return views[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewPager vp = (ViewPager) container;
		vp.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
