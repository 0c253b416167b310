/*
 * Shows the ImageType list from the "list" extra in a swipeable pager, starting at the "location"
 * extra, with a "position/total" counter, and lets the user delete the shown image. The back view,
 * the back key and deleting the last image all return the current list to the caller under
 * "listfromdel" with result code 1. The delete handler removes the entry from both the activity's
 * list and the adapter at the same index.
 */
package com.evlevo.m6park.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.ImageType;
import com.evlevo.m6park.view.DeletePhotoAdapter;

import java.util.ArrayList;
import java.util.Observable;

public class DeletePhoto extends BaseActivity {

    DeletePhotoAdapter mAdapter;
    ViewPagerFixed mViewPager;
    int location;
    Button deleteButton;
    TextView counter;
    /**
     * Index of the shown page, updated by onPageSelected; the delete handler removes the image at
     * this index.
     */
    int current = 0;
    Activity mContext;
    LinearLayout back;
    public ArrayList<ImageType> list;
    /**
     * Returns the possibly shortened list with result code 1, then finishes; onBackPressed returns
     * the same result.
     */
    public View.OnClickListener close = new View.OnClickListener() {
        public void onClick(View v) {
            Intent ii = new Intent();
            ii.putExtra("listfromdel", list);
            setResult(1, ii);
            DeletePhoto.this.finish();
        }
    };

    @Override
    public int initContentView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.deletephoto);
        return 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent it = getIntent();
        // Reads the extras bundle directly, so the caller must supply extras; location selects the
        // first page shown.
        location = it.getExtras().getInt("location");
        list = (ArrayList<ImageType>) getIntent().getSerializableExtra("list");
        deleteButton = (Button) findViewById(R.id.deletephoto);
        counter = (TextView) findViewById(R.id.photo);
        mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
        back = (LinearLayout) findViewById(R.id.back);
        mAdapter = new DeletePhotoAdapter(mContext, list);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                current = position;
                // For example, page index 2 of a 5-image list shows "3/5".
                String s = Integer.toString(current + 1) + "/" + Integer.toString(list.size());
                counter.setText(s);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(location);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The activity list and the adapter are both updated by index, so they must hold
                // entries in the same order.
                list.remove(current);

                mAdapter.remove(current);
                if (list.size() != 0) {
                    // After removal, current points at the image that followed the deleted one, and
                    // the counter is computed against the new size.
                    String s = Integer.toString(current + 1) + "/" + Integer.toString(list.size());
                    counter.setText(s);
                    mAdapter.notifyDataSetChanged();
                } else {

                    Intent ii = new Intent();

                    // Deleting the last image also clears the stored IMAGEFILELIST setting before
                    // returning the empty list.
                    mSettings.putString("IMAGEFILELIST", "");
                    ii.putExtra("listfromdel", list);
                    setResult(1, ii);
                    DeletePhoto.this.finish();
                    String s = Integer.toString(current) + "/" + Integer.toString(list.size());
                    counter.setText(s);
                    mAdapter.notifyDataSetChanged();

                }

            }

        });

        // Initial counter text; for example, with 4 images and current at 0 it reads "1/4".
        String s = Integer.toString(current + 1) + "/" + Integer.toString(list.size());
        counter.setText(s);
        back.setOnClickListener(close);
    }

    @Override
    public void onBackPressed() {
        Intent ii = new Intent();
        ii.putExtra("listfromdel", list);
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the list.
        setResult(1, ii);
        super.onBackPressed();
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
    }

    @Override
    public void update(Observable arg0, Object arg1) {
    }


    @Override
    public void initParams() {
    }

}
