/*
 * Shows a paged, pull-to-refresh list of a forum's threads, fetched by GetGoldenThreadsAccesser
 * for the forum id that startActivity passes in the "BBSID" extra. Each reply arrives in update():
 * page 1 replaces threadLists, later pages are appended, and pageIndex then advances. onResume
 * asks for data only while the list is empty. A header pull restarts at page 1, while a footer
 * pull or scrolling near the end asks for the next page, guarded by isloading. Tapping a row opens
 * ForumDetailActivity for that thread.
 */
package com.evlevo.m6park.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevo.m6park.BaseActivity;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.GetGoldenThreadsAccesser;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.util.ArrayList;
import java.util.Observable;

public class JHListActivity extends BaseActivity implements PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener {

    /**
     * Forum id read from the intent by getBundle and sent with every request.
     */
    String bbsid;
    LinearLayout layoutArrowback;
    ForumListAdapter mAdapter;
    ListView mList;
    PulltoRefreshView mPulltoRefreshView;
    GetGoldenThreadsAccesser mAccesser;

    int lastItem;
    int lastVisibleItemPosition;

    /**
     * Next page to request: 1 at start and after a header pull, one higher after each successful
     * reply.
     */
    int pageIndex = 1;

    /**
     * The adapter holds this same list, so it is only cleared and appended to, never replaced.
     */
    ArrayList<ThreadList> threadLists = new ArrayList<ThreadList>();

    /**
     * Set when a scroll or footer pull starts a next-page request; cleared by any reply, a failed
     * one included.
     */
    boolean isloading = false;

    Activity context;
    int dataTotalNum = 0;

    public boolean scrollFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // These lookups rely on the layout set in initContentView already being in place.
        mList = (ListView) findViewById(R.id.listView2);
        mPulltoRefreshView = (PulltoRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPulltoRefreshView.setOnHeaderRefreshListener(this);
        mPulltoRefreshView.setOnFooterRefreshListener(this);
        mAdapter = new ForumListAdapter(context, threadLists);
        mList.setOnScrollListener(loadListener);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {
                // The position indexes threadLists directly, since the adapter's getItem returns
                // null; the thread opens under this activity's bbsid.
                ForumDetailActivity.startActivity(context, bbsid, threadLists.get(position));
            }
        });

        layoutArrowback = (LinearLayout) findViewById(R.id.layoutArrowback);
        layoutArrowback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();

            }
        });

    }

    @Override
    public int initContentView() {
        getBundle();
        setContentView(R.layout.layout_jhactivity);
        return 0;
    }

    public void getBundle() {
        Intent mIntent = this.getIntent();
        bbsid = mIntent.getStringExtra("BBSID");
    }

    @Override
    public void initParams() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Data is fetched only while the list is empty, so coming back to this screen keeps the
        // loaded pages instead of appending the next one.
        if (threadLists.size() == 0) {
            getData(pageIndex, bbsid);
        }
    }

    /**
     * Builds the accesser on first use, otherwise cancels its current request; the activity
     * registers as observer each time and gets the reply in update().
     */
    public void getData(int pageIndex, String bbsid) {
        if (mAccesser == null) {
            mAccesser = new GetGoldenThreadsAccesser();
        } else {
            mAccesser.cancel();
        }
        mAccesser.addObserver(this);
        mAccesser.start(pageIndex, bbsid);
    }

    /**
     * Does nothing when context is null. The id goes under "BBSID", the key getBundle reads back.
     */
    public static void startActivity(Context context, String bbsid) {
        if (context != null) {
            Intent mIntent = new Intent(context, JHListActivity.class);
            mIntent.putExtra("BBSID", bbsid);
            context.startActivity(mIntent);
        }
    }

    /**
     * A null reply clears isloading and stops the header or the footer spinner, chosen by whether
     * page 1 was requested. An ArrayList reply is taken, unchecked, as ThreadList rows, and any
     * other type is ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void update(Observable observable, Object data) {
        DialogAPI.hideProgressDialog();
        if (data == null) {
            isloading = false;
            if (mPulltoRefreshView != null) {
                if (pageIndex == 1) {
                    mPulltoRefreshView.onHeaderRefreshComplete();
                } else {
                    mPulltoRefreshView.onFooterRefreshComplete();
                }
            }
        } else if (data instanceof ArrayList) {
            isloading = false;
            ArrayList<ThreadList> templistdata = (ArrayList<ThreadList>) data;

            if (pageIndex == 1) {

                threadLists.clear();
                threadLists.addAll(templistdata);
            } else {
                threadLists.addAll(templistdata);
            }

            pageIndex++;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            if (mPulltoRefreshView != null) {
                // A value of 2 means page 1 just arrived, so the header spinner is the one
                // stopped.
                if (pageIndex == 2) {
                    mPulltoRefreshView.onHeaderRefreshComplete();
                } else {
                    mPulltoRefreshView.onFooterRefreshComplete();
                }
            }
        }
    }

    @Override
    public void onFooterRefresh(PulltoRefreshView view) {
        if (!isloading) {
            isloading = true;
            getData(pageIndex, bbsid);
        }

    }

    @Override
    public void onHeaderRefresh(PulltoRefreshView view) {
        // Neither checks nor sets isloading; getData cancels the running request before asking for
        // page 1.
        pageIndex = 1;
        getData(pageIndex, bbsid);


    }

    AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Example: with 12 threads dataTotalNum is 11 and the trigger point is 6;
            // firstVisibleItem 1 after 0, with 6 visible rows, gives lastItem 7, so the next page
            // is requested.
            lastItem = firstVisibleItem + visibleItemCount;
            // Only a downward move, with the first visible row past the one seen last time, can
            // start a load.
            if (firstVisibleItem > lastVisibleItemPosition) {
                dataTotalNum = threadLists.size() - 1;
                if (!isloading) {
                    if (lastItem >= dataTotalNum - 5) {
                        isloading = true;
                        getData(pageIndex, bbsid);
                    }
                }
            }
            lastVisibleItemPosition = firstVisibleItem;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // True while the user drags or the list flings, false once it settles.
            if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                scrollFlag = true;
            } else {
                scrollFlag = false;
            }
        }

    };


    /**
     * Renders threadLists rows, reusing recycled rows through their ViewHold tag.
     */
    public class ForumListAdapter extends BaseAdapter {
        ArrayList<ThreadList> mList;
        Context context;
        LayoutInflater mInflater;
        String bytes;

        ForumListAdapter(Context context, ArrayList<ThreadList> mList) {
            this.context = context;
            mInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            this.mList = mList;
            bytes = context.getResources().getString(R.string.forumlist_bytes);
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return mList == null || mList.size() == 0 ? 0 : mList.size();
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
            View view = null;
            ViewHold mViewHold = null;
            // A new row gets its six text views stored in a ViewHold tag; a recycled row reuses
            // that tag, so it must have come from this adapter.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.forumlist_item, null);
                mViewHold = new ViewHold();
                mViewHold.textViewNewsTitle = (TextView) view.findViewById(R.id.textViewThreadTitle);

                mViewHold.textViewTime = (TextView) view.findViewById(R.id.textViewTim);

                mViewHold.textViewCommentCount = (TextView) view.findViewById(R.id.textViewCommentCoun);

                mViewHold.textViewReadCount = (TextView) view.findViewById(R.id.textViewReadCoun);

                mViewHold.textViewUserName = (TextView) view.findViewById(R.id.textviewUserName);

                mViewHold.textviewBytes = (TextView) view.findViewById(R.id.textviewBytes);


                view.setTag(mViewHold);
            } else {
                view = convertView;
                mViewHold = (ViewHold) convertView.getTag();
            }

            // An out-of-range position leaves the row showing its old text.
            if (position >= 0 && position < mList.size()) {
                ThreadList listItem = mList.get(position);

                mViewHold.textViewUserName.setText(listItem.username);
                mViewHold.textViewReadCount.setText(listItem.views);
                mViewHold.textViewCommentCount.setText(listItem.replies);
                mViewHold.textViewTime.setText(TimeUtils.getDiaryTime
                        (context, listItem.dateline));
                mViewHold.textViewNewsTitle.setText(listItem.subject);
                mViewHold.textviewBytes.setText(String.format(bytes, listItem.size));
            }

            return view;
        }

        public class ViewHold {
            public TextView textViewNewsTitle;
            public TextView textViewUserName;
            public TextView textViewTime;
            public TextView textViewCommentCount;
            public TextView textViewReadCount;
            public TextView textviewBytes;
        }
    }

}
