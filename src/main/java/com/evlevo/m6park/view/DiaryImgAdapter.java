/*
 * Grid adapter for a diary's pictures that always adds one trailing cell as the add-picture
 * button. Each picture cell shows a 200x200 downscaled bitmap and, depending on its ImageType type
 * code, one overlay: 0 shows uploading, 1 shows upload OK and 2 shows upload failed. Cell views
 * are recycled and their child views are kept in a ViewHodler stored as the view's tag.
 */
package com.evlevo.m6park.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.ImageType;

import java.util.ArrayList;

public class DiaryImgAdapter extends BaseAdapter {
	Context ct;
	public ArrayList<ImageType> mList;
	private LayoutInflater mInflater;
	int code;

	public DiaryImgAdapter(Context context,ArrayList<ImageType> myLis) {
		ct=context;
		mList = myLis;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is the list size plus one. For example, 3 pictures give 4 cells, with
		// positions 0 to 2 as pictures and 3 as the add button; a null or empty list gives only
		// the add cell.
		if (mList == null || mList.size() == 0) {
			return 1;
		} else {
			return mList.size() + 1;
		}
		
	}

	@Override
	public Object getItem(int i) {
		// Item and id are both just the position, so callers tell the add cell apart by comparing
		// the position with mList.size().
		return i;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHodler viewHodler;
		if (view == null) {
			viewHodler = new ViewHodler();
			view = mInflater.inflate(R.layout.mydiaryaddimage, null);
			viewHodler.iv = (ImageView) view.findViewById(R.id.flashview);
			viewHodler.uploadOK = (ImageView)view.findViewById(R.id.upload_ok);
			viewHodler.uploadFailed = (RelativeLayout)view.findViewById(R.id.upload_failed);
			viewHodler.uploading = (RelativeLayout)view.findViewById(R.id.upload_uploading);
			view.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) view.getTag();
		}
		// The last cell (or the only one for an empty list) is the "add picture" button
		if(mList == null || i==mList.size()){
			viewHodler.iv.setImageResource(R.drawable.addpic);
			viewHodler.uploadFailed.setVisibility(View.GONE);
			viewHodler.uploading.setVisibility(View.GONE);
			viewHodler.uploadOK.setVisibility(View.GONE);
		}else{
			viewHodler.iv.setImageBitmap(COM.BitmapPathToSamllBitmap(mList.get(i).getPath(),200,200));
			// A type code outside 0 to 2 leaves the overlays as the recycled view had them.
			switch (mList.get(i).getType()) {
			case 0:
				viewHodler.uploadFailed.setVisibility(View.GONE);
				viewHodler.uploading.setVisibility(View.VISIBLE);
				viewHodler.uploadOK.setVisibility(View.GONE);
				break;
			case 1:
				viewHodler.uploadFailed.setVisibility(View.GONE);
				viewHodler.uploading.setVisibility(View.GONE);
				viewHodler.uploadOK.setVisibility(View.VISIBLE);
				break;
			case 2:
				viewHodler.uploadFailed.setVisibility(View.VISIBLE);
				viewHodler.uploading.setVisibility(View.GONE);
				viewHodler.uploadOK.setVisibility(View.GONE);
				break;
			}
			
		}

		view.setTag(viewHodler);
		return view;
	}

	class ViewHodler {
		ImageView iv,uploadOK;
		RelativeLayout uploadFailed,uploading;
	}

}
