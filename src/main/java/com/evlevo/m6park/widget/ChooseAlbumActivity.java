/*
 * Scans the device's image store in the background, groups JPEG, PNG and WebP paths by parent
 * directory, and lists one row per directory after a leading "all images" row that shows the total
 * count. Tapping a row opens PickMultplePicActivity with that row's path list. When that activity
 * returns RESULT_OK with a selection, the selection is passed on to this activity's caller and
 * this activity finishes. The scan task fills mGruopMap, picArray and nums, and subGroupOfImage
 * and the click listener later read them. Thumbnails come from BitmapCache; on a miss, a second
 * task decodes and caches the image and then triggers a list refresh so that getView finds it.
 */
package com.evlevo.m6park.widget;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.ImageBean;
import com.evlevo.m6park.xhtmlparser.ResourceImageGetter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseAlbumActivity extends BaseActivity {
    /**
     * REQUEST_CODE tags the picker launch in onActivityResult. NONE equals 0, the value of
     * Activity.RESULT_CANCELED, so a cancelled result is ignored there.
     */
    public static final int REQUEST_CODE = 1;
    public static final int NONE = 0;
    ListView albumList;
    Activity context;
    ListAdapter adapter;
    /**
     * Total number of cursor rows visited by the scan, including rows whose path is null; it is
     * shown as the count on the "all" row.
     */
    int nums = 0;
    Thread mRefreshAdapterThread;
    /**
     * Thumbnail edge size. onCreate passes it through ResourceImageGetter.getDimension with a dip
     * unit, and the result is used as both the width and the height bound when thumbnails are
     * decoded.
     */
    public int PIC_WIDTH = 95;
    /**
     * Maps a parent directory's absolute path to the image paths in it. Paths are inserted at
     * index 0 while the cursor runs oldest to newest, so each list ends up newest first.
     */
    HashMap<String, ArrayList<String>> mGruopMap = new HashMap<String, ArrayList<String>>();
    /**
     * Row models. Index 0 is the synthetic "all" row, so ListView positions index this list
     * directly.
     */
    private ArrayList<ImageBean> imgBeanLists = new ArrayList<ImageBean>();
    /**
     * Placeholder drawable shown while a thumbnail loads; every ListAdapter constructor decodes it
     * again.
     */
    BitmapDrawable bd;
    /**
     * Every non-null image path across all directories, newest first; it is sent when the "all"
     * row is tapped.
     */
    ArrayList<String> picArray = new ArrayList<String>();


    @Override
    public int initContentView() {
        getIntent();
        setContentView(R.layout.choosealbum_activity);
        return R.string.ChooseAlbumActivity_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        PIC_WIDTH = (int) ResourceImageGetter.getDimension(context, TypedValue.COMPLEX_UNIT_DIP, PIC_WIDTH);
        albumList = (ListView) findViewById(R.id.ablum_list);
        // The adapter starts empty, so the list stays blank until the scan's onPostExecute
        // installs a filled adapter.
        adapter = new ListAdapter();
        albumList.setAdapter(adapter);
        SearchListTask getList = new SearchListTask();
        // The argument is ignored by doInBackground.
        getList.execute("");
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position,
                                    long id) {
                Intent intent = new Intent(context, PickMultplePicActivity.class);
                // Row 0 has no directory key, so it sends every scanned path.
                if (position == 0) {
                    intent.putExtra("ImageList", picArray);
                } else {
                    // Other rows look up their directory. If the map has no entry, the picker is
                    // started without an ImageList extra.
                    String fa_path = imgBeanLists.get(position).getFa_filepath();
                    ArrayList<String> tempList = new ArrayList<String>();
                    tempList = mGruopMap.get(fa_path);
                    if (tempList != null) {

                        intent.putExtra("ImageList", tempList);

                    }
                }
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    @Override
    public void initParams() {
    }

    /**
     * Interrupts any previous refresh thread, then starts a thread whose only job is to post
     * notifyDataSetChanged to the UI thread. The redraw makes getView read the cache again and
     * show any newly cached bitmaps. Returns the started thread.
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
     * Turns the directory map into list rows, or returns null for an empty map. For example, with
     * {/a:[a2,a1], /b:[b1]} and nums 3 the result is [all(3), a(2, top a2), b(1, top b1)]. The
     * directory rows follow HashMap iteration order.
     */
    private ArrayList<ImageBean> subGroupOfImage(HashMap<String, ArrayList<String>> gruopMap) {
        if (gruopMap.size() == 0) {
            return null;
        }
        String allpic = getResources().getString(R.string.ChooseAlbumActivity_all);
        ArrayList<ImageBean> list = new ArrayList<ImageBean>();
        Iterator<Map.Entry<String, ArrayList<String>>> it = gruopMap.entrySet().iterator();
        if (it == null) {
            return null;
        }
        ImageBean ig0 = new ImageBean();
        ig0.setFolderName(allpic);
        ig0.setImageCounts(nums);
        // The "all" row has no top image of its own; getView borrows row 1's image for it.
        ig0.setTopImagePath("");
        list.add(0, ig0);
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<String>> entry = it.next();
            ImageBean mImageBean = new ImageBean();
            String key = entry.getKey();
            List<String> value = entry.getValue();
            File dir_file = new File(key);
            mImageBean.setFolderName(dir_file.getName());
            mImageBean.setImageCounts(value.size());
            // Because lists are newest first, the first element is the directory's most recent
            // image.
            mImageBean.setTopImagePath(value.get(0));
            mImageBean.setFa_filepath(key);

            list.add(mImageBean);
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 skips everything, including the call to super.
        if (resultCode != NONE) {
            switch (requestCode) {
                case REQUEST_CODE: {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // Forwards the picker's selection under the same key and finishes, so
                            // the caller receives the paths directly.
                            ArrayList<String> tempArray = data.getStringArrayListExtra("INTENT_PIC_ARRAY");
                            Intent it = new Intent();
                            it.putStringArrayListExtra("INTENT_PIC_ARRAY", tempArray);
                            setResult(Activity.RESULT_OK, it);
                            finish();
                        }
                    }

                    break;
                }
                case NONE:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // 异步读取sd卡，并且将图片对象存储到ArrayList集合中，然后显示
    private class SearchListTask extends AsyncTask<Object, Void, HashMap<String, ArrayList<String>>> {
        // 后台运行方法
        protected HashMap<String, ArrayList<String>> doInBackground(Object... p) {
            // Stays null when there is no context or the query returns no cursor; onPostExecute
            // then leaves the list empty.
            HashMap<String, ArrayList<String>> gruopMap = null;
            ContentResolver mContentResolver;
            Cursor mCursor;
            Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            if (context != null) {
                mContentResolver = context.getContentResolver();
                // The query sorts ascending by DATE_MODIFIED. Together with the add(0, ...) calls
                // below, this gives newest-first lists.
                mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png", "image/webp"}, MediaStore.Images.Media.DATE_MODIFIED);
                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        nums++;//记录总共的图片数量
                        // 获取图片的路径
                        String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // 按所在目录归组图片路径
                        if (path != null) {
                            picArray.add(0, path);
                            File pa_file = new File(path).getParentFile();
                            String parentName = pa_file.getAbsolutePath();
                            if (!mGruopMap.containsKey(parentName)) {
                                ArrayList<String> chileList = new ArrayList<String>();
                                chileList.add(0, path);
                                mGruopMap.put(parentName, chileList);
                            } else {
                                mGruopMap.get(parentName).add(0, path);
                            }
                        }
                    }
                    mCursor.close();
                    // Returns the shared field itself, so onPostExecute and the click listener
                    // read the same map.
                    gruopMap = mGruopMap;
                }
            }
            return gruopMap;
        }

        // 耗时操作完成后回调的方法
        protected void onPostExecute(HashMap<String, ArrayList<String>> result) {
            if (result != null) {
                // A new adapter replaces the initial one rather than filling it, and it also
                // decodes the placeholder again.
                imgBeanLists = subGroupOfImage(result);
                adapter = new ListAdapter();
                adapter.setData(imgBeanLists);
                albumList.setAdapter(adapter);
            }
        }
    }


    /**
     * 异步获取手机内图片缩略
     */
    private class SetImageViewTask extends AsyncTask<Object, Void, Bitmap> {
        // 后台运行方法
        protected Bitmap doInBackground(Object... p) {
            // Checks the memory cache first. On a miss, it decodes a bitmap bounded by PIC_WIDTH
            // on both sides and rotates it based on its path. The bitmap is stored back in the
            // cache even when it came from the cache.
            if (p != null && p.length > 0) {
                String filepath = (String) p[0];
                Bitmap tempbit = BitmapCache.getBitmapFromMemoryCache(filepath);
                if (tempbit == null) {
                    tempbit = COM.BitmapPathToSamllBitmap(filepath, PIC_WIDTH, PIC_WIDTH);
                    tempbit = COM.rotateBitmapByPath(tempbit, filepath);
                }
                if (tempbit == null) {
                    return null;
                }

                BitmapCache.putBitmapToMemoryCache(filepath, tempbit);
                return tempbit;
            }

            return null;
        }

        // 耗时操作完成后回调的方法
        protected void onPostExecute(Bitmap result) {
            // Only a successful load triggers the refresh, which rebinds visible rows so they find
            // the bitmap in the cache.
            if (result != null) {
                refreshDownloadImage();
            }
        }
    }


    /**
     * 自定义View控件 item布局
     */
    class ListAdapter extends BaseAdapter {
        LayoutInflater inflater;
        private ArrayList<ImageBean> beans = null;

        /**
         * 设置指定集合的数据
         **/
        public void setData(ArrayList<ImageBean> listBeans) {
            // Null input is ignored. Otherwise the current rows are replaced and the list is
            // redrawn.
            if (listBeans != null) {
                beans.clear();
                beans.addAll(listBeans);
                notifyDataSetChanged();
            }
        }

        public ListAdapter() {
            inflater = LayoutInflater.from(context);
            beans = new ArrayList<ImageBean>();
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.load_image);
            bd = new BitmapDrawable(context.getResources(), bm);
        }

        public int getCount() {
            return beans == null ? 0 : beans.size();
        }

        public ImageBean getItem(int position) {
            return beans == null ? new ImageBean() : beans.get(position);
        }

        public long getItemId(int position) {
            // All rows report id 0; the click listener works by position instead.
            return 0;
        }


        public View getView(final int position, View convertView, ViewGroup parent) {
            ListViewHolder listHoder = null;
            ImageBean imageBean = beans.get(position);
            // A recycled row reuses the holder stored in its tag and skips inflating and looking
            // up views.
            if (convertView == null) {
                listHoder = new ListViewHolder();
                convertView = inflater.inflate(R.layout.albumlistitem, null);
                listHoder.myimage_view = (ImageView) convertView.findViewById(R.id.myimage_view);
                listHoder.folder_text = (TextView) convertView.findViewById(R.id.folder_text);
                listHoder.count_text = (TextView) convertView.findViewById(R.id.count_text);
                convertView.setTag(listHoder);
            } else {
                listHoder = (ListViewHolder) convertView.getTag();
            }
            String img_path;
            // The "all" row shows the top image of the first directory row, which is the newest
            // image of whichever directory the map iterated first.
            if (position == 0) {
                img_path = beans.get(1).getTopImagePath();

            } else {
                img_path = imageBean.getTopImagePath();
            }
            listHoder.count_text.setText(imageBean.getImageCounts() + "");
            listHoder.folder_text.setText(imageBean.getFolderName());
            Bitmap btm = BitmapCache.getBitmapFromMemoryCache(img_path);
            // On a cache miss, the placeholder is centred and a load task starts; every bind that
            // misses starts its own task. On a hit, the bitmap is shown center-cropped.
            if (btm == null) {
                listHoder.myimage_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (bd != null) {
                    listHoder.myimage_view.setImageDrawable(bd);
                }
                SetImageViewTask setTask = new SetImageViewTask();
                setTask.execute(img_path);
            } else {
                listHoder.myimage_view.setImageBitmap(btm);
                listHoder.myimage_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return convertView;
        }

        class ListViewHolder {
            ImageView myimage_view;
            TextView folder_text;
            TextView count_text;

        }
    }

}
