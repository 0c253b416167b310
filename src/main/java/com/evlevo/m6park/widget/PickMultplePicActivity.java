/*
 * Shows a grid of image paths taken from the "ImageList" intent extra and lets the user toggle
 * each one on or off. The chosen paths come back as the "INTENT_PIC_ARRAY" extra with RESULT_OK
 * when the confirm button is pressed. picArray holds every entry with its selected flag, and
 * selectedArray holds the chosen paths in click order; the click listener keeps the two in step.
 * Thumbnails come from BitmapCache when present. Otherwise SetImageViewTask decodes them in the
 * background, stores them in the cache and redraws the whole grid through refreshDownloadImage, so
 * getView then finds them cached.
 */
package com.evlevo.m6park.widget;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class PickMultplePicActivity extends BaseActivity {
    Activity context;

    /**
     * One grid entry: url is the image file path and selected mirrors whether that path is in
     * selectedArray.
     */
    public static class MultiplePic
    {
        public String url;
        public boolean selected;
    };
    /**
     * Replaced by a new adapter whenever the list is swapped, so code must read this field rather
     * than keep its own reference.
     */
    PickMultplePicAdapter adapter;
    GridView mGridView;
    RelativeLayout btn_confirm;

    TextView count;
    TextView no_pic;

    /**
     * Entries whose index equals the grid position; the click handler relies on this through the
     * view id.
     */
    ArrayList<MultiplePic> picArray = new ArrayList<MultiplePic>();
    ArrayList<String> selectedArray = new ArrayList<String>();

    /**
     * Shared placeholder drawable, rebuilt by each adapter constructor and shown while a thumbnail
     * decodes; its bitmap is recycled in onDestroy.
     */
    BitmapDrawable bd;

    /**
     * Starts as 95 and is passed to ResourceImageGetter.getDimension as a dip value in onCreate;
     * afterwards it is the target width and height for thumbnail decoding.
     */
    public int PIC_WIDTH = 95;

    HashMap<Integer, Bitmap> hashMap = new HashMap<Integer, Bitmap>();

    /**
     * Written as a side effect of getCount.
     */
    int totalSize;
    String toast;

    /**
     * Swaps in a whole new list and a fresh adapter, dropping any earlier selected flags; it does
     * not update the empty-state views.
     */
    Observer getPicPathObserver = new Observer() {
        @SuppressWarnings("unchecked")
        @Override
        public void update(Observable observable, Object data) {
            if( data != null ) {
                picArray = (ArrayList<MultiplePic>) data;

                adapter = new PickMultplePicAdapter(context);
                mGridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();

            }

        }
    };

    /**
     * getView stores the item position as the view id, so the loop matches position j against
     * v.getId() to find the tapped entry.
     */
    View.OnClickListener onItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (picArray == null || selectedArray == null)
                return;
            else {
                int len = picArray.size();
                for (int j = 0; j < len; j++) {
                    if (j == v.getId()) {
                        if (picArray.get(j).selected)				//如果原先已经选择该项
                        {
                            picArray.get(j).selected = false;

                            // Removes the entry whose path equals this url, so unselecting takes
                            // the path out of the result list.
                            for (int i = 0; i < selectedArray.size(); i++)    //①首先先判断selectedArray中是否已有此项(相同url)
                            {
                                if (selectedArray.get(i).equals(picArray.get(j).url))    //如果已有此项
                                {
                                    selectedArray.remove(i);            //把此项从数组删除
                                    selectedArray.size();
                                }
                            }

                            adapter.notifyDataSetChanged();                //更新adapter

                        } else                        //如果没有选择此图
                        {
                            // Adding appends, so the result keeps click order: tapping position 3
                            // and then 0 gives [url3, url0].
                            int i = selectedArray.size() + 1;        //编号为当前selectedArray总项+1

                            picArray.get(j).selected = true;
                            selectedArray.add(picArray.get(j).url);        //将该项添加进数组selectedArray
                            adapter.notifyDataSetChanged();                //更新adapter
                        }
                    }
                }
            }

        }
    };

    /**
     * picArray holds whatever getBundle added, so the empty check below decides whether the grid
     * or the no_pic text is shown.
     */
    public void onCreate(Bundle b) {
        super.onCreate(b);
        context = this;
        PIC_WIDTH = (int) ResourceImageGetter.getDimension(context,TypedValue.COMPLEX_UNIT_DIP,PIC_WIDTH);

        mGridView = (GridView) findViewById(R.id.multiplepic);
        btn_confirm = (RelativeLayout) findViewById(R.id.btn_confirm);
        count = (TextView)findViewById(R.id.count);

        //set count
        toast = getResources().getString(R.string.PickMultiplePic_toast);
        count.setText(toast);
        no_pic = (TextView) findViewById(R.id.no_pic);

        adapter = new PickMultplePicAdapter(context);
        mGridView.setAdapter(adapter);

        // With no paths the confirm button is hidden too, so an empty result can never be returned
        // from here.
        if( picArray == null || picArray.size() == 0){
            no_pic.setVisibility(View.VISIBLE);
            btn_confirm.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
        } else {
            no_pic.setVisibility(View.GONE);
            btn_confirm.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.VISIBLE);
        }

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View p1)
            {
                // selectedArray is put in the result as it stands; unselected entries have already
                // been removed by the click handler.
                Intent it = new Intent();
                it.putStringArrayListExtra("INTENT_PIC_ARRAY",selectedArray);
                PickMultplePicActivity.this.setResult(Activity.RESULT_OK, it);
                PickMultplePicActivity.this.finish();
            }
        });


    }
    /**
     * Reads the intent list into picArray before setting the layout, and returns the title string
     * id.
     */
    public int initContentView() {
        getBundle();
        setContentView(R.layout.pickmultiplepic_activity);

        return R.string.PickMultiplePic_title;
    }

    public void getBundle() {
        // A missing extra leaves picArray empty; every entry starts unselected.
        ArrayList<String> tempArray = getIntent().getStringArrayListExtra("ImageList");
        if(tempArray != null)
        {
            int len = tempArray.size();
            for(int i=0;i<len;i++)
            {
                MultiplePic tempPic = new MultiplePic();
                tempPic.selected = false;
                tempPic.url = tempArray.get(i);

                picArray.add(tempPic);
            }
        }
    }

    public void initParams() {

    }

    Thread mRefreshAdapterThread;

    /**
     * Interrupts any earlier refresh thread and starts one that only posts notifyDataSetChanged to
     * the UI thread, so several finished thumbnails each cause a redraw of the visible cells.
     */
    public Thread refreshDownloadImage() {
        if (mRefreshAdapterThread != null) {
            mRefreshAdapterThread.interrupt();
        }
        mRefreshAdapterThread = new Thread(new Runnable() {

            @Override
            public void run() {

                if (context != null) {
                    context.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });

                }

            }

        });

        mRefreshAdapterThread.start();

        return mRefreshAdapterThread;
    }


    /**
     * Interrupts a pending refresh thread so it does not run while the activity is stopped.
     */
    public void onStop() {
        if (mRefreshAdapterThread != null) {
            mRefreshAdapterThread.interrupt();
        }
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        hashMap.clear();
        if (bd != null) {
            bd.getBitmap().recycle();
        }



    }

    /**
     * Binds picArray to the grid; item lookups are not used because clicks are resolved through
     * the view id.
     */
    public class PickMultplePicAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;

        public PickMultplePicAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Decodes the load_image placeholder once per adapter instance and stores it in the
            // activity field bd.
            Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.load_image); //load普通图

            bd = new BitmapDrawable(mContext.getResources(), bm);
        }

        @Override
        public int getCount() {
            // A null list gives 0; otherwise the size is also saved in totalSize.
            return picArray == null ? 0 : (totalSize = picArray.size());
        }

        @Override
        public Object getItem(int arg0) {
            return 0;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHold viewHolder = null;
            View v = convertView;
            if (v == null) {
                // New cells get the click listener and a ViewHold tag once; recycled cells reuse
                // both.
                v = mInflater.inflate(R.layout.picitem, null);

                viewHolder = new ViewHold();
                viewHolder.pic = (ImageView) v.findViewById(R.id.picimageView1);
                viewHolder.selected = (ImageView) v.findViewById(R.id.picimageView2);			//选择框

                v.setOnClickListener(onItemClick);

                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHold) v.getTag();
            }

            // Set on every bind, because a recycled view may now show a different position.
            v.setId(i);

            // An out-of-range index returns the cell unbound, so it keeps whatever it showed
            // before.
            if (picArray == null || i < 0 || i >= picArray.size())
                return v;

            MultiplePic picture = picArray.get(i);
            if( picture != null ) {
                Bitmap btm = BitmapCache.getBitmapFromMemoryCache(picture.url); //从缓存里拿小图
                // On a cache miss the placeholder is shown centred and a task is started; the task
                // does not set this ImageView, and the picture appears on the redraw after it
                // lands in the cache.
                if (btm == null) {
                    viewHolder.pic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    if (bd != null) {
                        viewHolder.pic.setImageDrawable(bd);
                    }

                    SetImageViewTask setTask = new SetImageViewTask(viewHolder.pic, i);
                    setTask.execute(picture.url);
                } else {
                    // Cached thumbnails are cropped to fill the cell, unlike the centred
                    // placeholder.
                    viewHolder.pic.setImageBitmap(btm);
                    viewHolder.pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                if (picture.selected)							//如果选择则显示
                {
                    viewHolder.selected.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.selected.setVisibility(View.GONE);
                }

            }

            return v;
        }

        /**
         * Synchronous variant: checks the cache, decodes a PIC_WIDTH square thumbnail if needed,
         * and shows load_image when decoding yields null. Unlike the task, it does not rotate the
         * bitmap.
         */
        public void SetMultiplePicImageView(ImageView pic, String path, int pos) {
            Bitmap bitmap = BitmapCache.getBitmapFromMemoryCache(path);
            if (bitmap == null) {
                bitmap = COM.BitmapPathToSamllBitmap(path, PIC_WIDTH, PIC_WIDTH);
            }

            if (bitmap == null) {//读图片失败时显示load图片
                pic.setImageResource(R.drawable.load_image);
            } else {
                BitmapCache.putBitmapToMemoryCache(path, bitmap);

                if (pic.getVisibility() == View.VISIBLE)
                {

                }
                pic.setImageBitmap(bitmap);

            }
        }

        public class ViewHold {
            ImageView pic;
            ImageView selected;
        }
    }

    /**
     * Decodes one thumbnail off the UI thread; position is kept alongside the target view but the
     * result reaches the grid only through the cache.
     */
    private class SetImageViewTask extends AsyncTask<Object, Void, Bitmap> {
        ImageView imgView;
        int position;

        public SetImageViewTask(ImageView mImageView, int i) {
            imgView = mImageView;
            position = i;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            if (params != null && params.length > 0) {
                String path = (String) params[0];

                Bitmap bitmap = BitmapCache.getBitmapFromMemoryCache(path);
                if (bitmap == null) {
                    // Decodes a small bitmap and then applies COM.rotateBitmapByPath to it with
                    // the file path.
                    Bitmap tempbitmap = COM.BitmapPathToSamllBitmap(path, PIC_WIDTH, PIC_WIDTH);
                    bitmap = COM.rotateBitmapByPath(tempbitmap, path);
                }

                // A null decode is not cached, so the next bind of that cell tries again and keeps
                // the placeholder meanwhile.
                if (bitmap == null) {
                    return null;
                } else {
                    BitmapCache.putBitmapToMemoryCache(path, bitmap);//保存小图片到缓存

                    return bitmap;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Success triggers a full grid refresh rather than a direct set on imgView.
            if (result != null) {
                refreshDownloadImage();
            }
        }
    }

    /**
     * Alternative source that builds the list from the device's MediaStore images instead of the
     * intent extra.
     */
    private class SearchListTask extends AsyncTask<Object, Void, ArrayList<MultiplePic>> {
        @Override
        protected ArrayList<MultiplePic> doInBackground(Object... params) {

            ArrayList<MultiplePic> mPicList = new ArrayList<MultiplePic>();
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            if (context != null) {
                ContentResolver mContentResolver = context.getContentResolver();
                // Only JPEG and PNG rows are returned, ordered by DATE_MODIFIED ascending.
                Cursor mCursor = mContentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media.DATE_MODIFIED);

                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // Rows without a file path are skipped.
                        if (path != null && !path.equals("")) {
                            MultiplePic tempPic = new MultiplePic();
                            tempPic.url = path;
                            tempPic.selected = false;


                            // Inserting at index 0 reverses the ascending query order, so files
                            // modified at times 1, 2 and 3 end up listed 3, 2, 1, newest first.
                            mPicList.add(0, tempPic);
                        }
                    }
                    mCursor.close();
                    return mPicList;
                } else {
                    // A null cursor or a missing context gives null, which onPostExecute treats as
                    // "keep the current list".
                    return null;
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<MultiplePic> result) {
            // A non-null result replaces the list and any selected flags. Visibility is recomputed
            // the same way onCreate does, and a new adapter is attached.
            if (result != null) {
                picArray = result;
                if( picArray == null || picArray.size() == 0){
                    no_pic.setVisibility(View.VISIBLE);
                    btn_confirm.setVisibility(View.GONE);
                    mGridView.setVisibility(View.GONE);
                } else {
                    no_pic.setVisibility(View.GONE);
                    btn_confirm.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.VISIBLE);
                }

                adapter = new PickMultplePicAdapter(context);
                mGridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();


            }

        }
    }
}
