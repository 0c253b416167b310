/*
 * Shows one forum's threads as a paged, pull-to-refresh list inside a fragment, with the header
 * controls chosen by mType. A ForumListAccesser fetches each page and answers through update(). A
 * page-1 reply replaces listdata and caches its raw JSON in bbsidMap, a later page is appended,
 * and pageIndex then moves on. A non-empty result string is parsed off the UI thread by
 * GetDateTask, which fills the list before any request. The adapter holds the same mThreadList
 * object as listdata, so every change is made in place and followed by notifyDataSetChanged.
 */
package com.evlevo.m6park.forum;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.BaseFragment;
import com.evlevo.m6park.R;
import com.evlevo.m6park.accesser.ForumListAccesser;
import com.evlevo.m6park.types.ChatGroupInfo;
import com.evlevo.m6park.types.ForumMainListItem;
import com.evlevo.m6park.types.GoldList;
import com.evlevo.m6park.types.ThreadList;
import com.evlevo.m6park.utils.DialogAPI;
import com.evlevo.m6park.utils.SQLiteHelper;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class ForumListFragment extends BaseFragment implements View.OnClickListener, PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener {
    /**
     * Set from getActivity() in initView; used to open detail screens and, in GetDateTask, to run
     * work on the UI thread.
     */
    Activity context;
    LayoutInflater mInflater;

    /**
     * Values for mType.
     */
    public static final int TYPE_FORUM = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_SUGGEST = 3;
    public static final int REQUEST_CHANGE_FORUM = 1;
    /**
     * Picks the accesser built in getData and the controls shown by setByType.
     */
    int mType;

    LinearLayout btn_craeteNews;
    RelativeLayout headerMore;
    TextView followText;
    TextView forumlist_title;
    /**
     * Five slots for the featured-thread header, filled by initHeader; slot i shows entry i of
     * listdata.mGoldList.
     */
    TextView[] headerText = new TextView[5];
    LinearLayout[] headerLayouts = new LinearLayout[5];

    LinearLayout layoutArrowback, chat, doFollow, btn_change;
    RelativeLayout loading;
    ListView mList;

    ForumListAdapter mAdapter;
    PulltoRefreshView mPulltoRefreshView;

    /**
     * Kept between onScroll calls: the last visible row count and the first visible row seen last
     * time, which tells a downward scroll apart.
     */
    int lastItem;
    int lastVisibleItemPosition;

    /**
     * Its mThreadList is the very list the adapter shows, so it is cleared and refilled but never
     * replaced.
     */
    ForumListActivity.ForumList listdata = new ForumListActivity.ForumList();
    ArrayList<ForumMainListItem> mListForum;

    String bbsname;
    /**
     * Forum id sent with every page request and used as the bbsidMap key.
     */
    String bbsid = "34";

    ForumListAccesser mForumListAccesser;
    /**
     * Next page to request: starts at 1, is reset to 1 by a header pull and rises by one after
     * each successful reply.
     */
    int pageIndex = 1;
    /**
     * Index of the last held thread, recomputed in onScroll before the near-end check.
     */
    int dataTotalNum = 0;
    public boolean scrollFlag = false;
    /**
     * Blocks a second next-page request while one is running. Any reply, a failure included,
     * clears it.
     */
    boolean isloading = false;

    /**
     * Raw reply text; when non-empty at initView time it is parsed by GetDateTask so rows show
     * before the network answers.
     */
    String result;

    /**
     * Shared by all instances: raw first-page JSON per forum id. The weak references let the
     * strings be collected, so an entry may be found already cleared.
     */
    static HashMap<String, WeakReference<String>> bbsidMap = new HashMap<String, WeakReference<String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_forumlistactivity, null);
        // 加载layout
        initView(view);
        return view;
    }

    ImageView followico;
    boolean focous = false;
    Drawable focoused, unfocoused;
    int color;

    /**
     * Binds the views, attaches the adapter to listdata.mThreadList, starts GetDateTask when
     * result holds text and applies setByType. It ends with showView, so an empty list is covered
     * by the loading view.
     */
    public void initView(View view) {
        context = getActivity();
        color = getResources().getColor(R.color.followed);

        mList = (ListView) view.findViewById(R.id.listView2);
        forumlist_title = (TextView) view.findViewById(R.id.forumlist_title);

        mPulltoRefreshView = (PulltoRefreshView) view.findViewById(R.id.main_pull_refresh_view);
        mPulltoRefreshView.setOnFooterRefreshListener(this);
        mPulltoRefreshView.setOnHeaderRefreshListener(this);

        loading = (RelativeLayout) view.findViewById(R.id.loading);

        mList.setOnScrollListener(loadListener);

        mAdapter = new ForumListAdapter(context, listdata.mThreadList);
        mList.setAdapter(mAdapter);

        // A null or empty string skips parsing, and the list stays empty until a request answers.
        if (result != null && result.length() != 0) {
            GetDateTask task = new GetDateTask();
            task.execute(result);
        }

        doFollow = (LinearLayout) view.findViewById(R.id.doFollow);
        followico = (ImageView) view.findViewById(R.id.followIco);
        followText = (TextView) view.findViewById(R.id.followText);
        chat = (LinearLayout) view.findViewById(R.id.chat);
        btn_change = (LinearLayout) view.findViewById(R.id.change);
        btn_craeteNews = (LinearLayout) view.findViewById(R.id.btn_craeteNews);

        // Must follow the lookups of the four controls and forumlist_title, since setByType
        // touches them all.
        setByType(mType);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes listdata.mThreadList directly, because the adapter's
                // getItem returns null.
                ThreadList temp = listdata.mThreadList.get(position);
                ForumDetailActivity.startActivity(context, temp.bbsid, temp);
            }
        });

        layoutArrowback = (LinearLayout) view.findViewById(R.id.layoutArrowback);
        layoutArrowback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        focoused = getResources().getDrawable(R.drawable.bg_pinglun_selector);
        unfocoused = getResources().getDrawable(R.drawable.btn_green_selector);
        showView();
    }

    /**
     * TYPE_FORUM shows the follow, chat, post and change controls under the forum name. TYPE_VIDEO
     * and TYPE_SUGGEST hide them and use fixed titles. Any other value leaves the views as inflated.
     */
    public void setByType(int type) {
        switch (type) {
            case TYPE_FORUM:
                doFollow.setVisibility(View.VISIBLE);
                chat.setVisibility(View.VISIBLE);
                forumlist_title.setText(bbsname);
                btn_craeteNews.setVisibility(View.VISIBLE);
                btn_change.setVisibility(View.VISIBLE);
                break;
            case TYPE_VIDEO:
                doFollow.setVisibility(View.INVISIBLE);
                chat.setVisibility(View.INVISIBLE);
                forumlist_title.setText(R.string.forum_video);
                btn_craeteNews.setVisibility(View.INVISIBLE);
                btn_change.setVisibility(View.INVISIBLE);
                break;
            case TYPE_SUGGEST:
                doFollow.setVisibility(View.INVISIBLE);
                chat.setVisibility(View.INVISIBLE);
                forumlist_title.setText(R.string.forum_suggest);
                btn_craeteNews.setVisibility(View.INVISIBLE);
                btn_change.setVisibility(View.INVISIBLE);
                break;

        }

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {

    }

    /**
     * A pull while a next-page request is running starts nothing new.
     */
    @Override
    public void onFooterRefresh(PulltoRefreshView view) {
        if (!isloading) {
            isloading = true;
            getData(pageIndex, bbsid);
        }
    }

    /**
     * Restarts at page 1 without checking or setting isloading; getData cancels the accesser's
     * current request first.
     */
    @Override
    public void onHeaderRefresh(PulltoRefreshView view) {

        pageIndex = 1;
        getData(pageIndex, bbsid);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * The loading view replaces the list while no threads are held, and the list shows once any
     * exist.
     */
    public void showView() {
        if (listdata.mThreadList == null || listdata.mThreadList.size() == 0) {
            loading.setVisibility(View.VISIBLE);
            mPulltoRefreshView.setVisibility(View.GONE);
        } else {
            loading.setVisibility(View.GONE);
            mPulltoRefreshView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies rows into listdata's own lists rather than taking templistdata's, so the adapter,
     * which holds listdata.mThreadList, sees them after notifyDataSetChanged. Name, id and group
     * are taken by reference.
     */
    public void changeData(ForumListActivity.ForumList templistdata) {
        listdata.mThreadList.clear();
        listdata.mThreadList.addAll(templistdata.mThreadList);

        listdata.mGoldList.clear();
        listdata.mGoldList.addAll(templistdata.mGoldList);

        listdata.bbsname = templistdata.bbsname;
        listdata.bbsid = templistdata.bbsid;
        listdata.group = templistdata.group;

    }

    /**
     * Builds the accesser on first use with mType; later calls cancel its current request and
     * reuse it. The fragment is registered as observer on every call, and the reply comes back in
     * update(). The parameters shadow the fields of the same names.
     */
    public void getData(int pageIndex, String bbsid) {
        if (mForumListAccesser == null) {
            mForumListAccesser = new ForumListAccesser(mType);
        } else {
            mForumListAccesser.cancel();
        }
        mForumListAccesser.addObserver(this);
        mForumListAccesser.start(pageIndex, bbsid);
    }

    AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Example: with 20 threads dataTotalNum is 19 and the trigger point is 14;
            // firstVisibleItem 5 with 10 visible rows gives lastItem 15, so the next page is
            // requested.
            lastItem = firstVisibleItem + visibleItemCount;
            // Only a downward move, with the first visible row past the one seen last time, can
            // start a load.
            if (firstVisibleItem > lastVisibleItemPosition) {
                dataTotalNum = listdata.mThreadList.size() - 1;
                if (!isloading) {
                    if (lastItem >= dataTotalNum - 5) {
                        isloading = true;
                        getData(pageIndex, bbsid);
                    }
                }
            }
            // Saved after the check so the next call compares against this position.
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
     * Wires the five featured-thread rows of a header view. Each row's view id is replaced with
     * its slot number 0 to 4, so one shared listener, mClick, can tell them apart. The more row
     * opens JHListActivity for this forum.
     */
    public void initHeader(LinearLayout mHeader) {
        headerLayouts[0] = (LinearLayout) mHeader.findViewById(R.id.layout_jinghua1);
        headerLayouts[1] = (LinearLayout) mHeader.findViewById(R.id.layout_jinghua2);
        headerLayouts[2] = (LinearLayout) mHeader.findViewById(R.id.layout_jinghua3);
        headerLayouts[3] = (LinearLayout) mHeader.findViewById(R.id.layout_jinghua4);
        headerLayouts[4] = (LinearLayout) mHeader.findViewById(R.id.layout_jinghua5);

        headerLayouts[0].setId(0);
        headerLayouts[1].setId(1);
        headerLayouts[2].setId(2);
        headerLayouts[3].setId(3);
        headerLayouts[4].setId(4);

        headerLayouts[0].setOnClickListener(mClick);
        headerLayouts[1].setOnClickListener(mClick);
        headerLayouts[2].setOnClickListener(mClick);
        headerLayouts[3].setOnClickListener(mClick);
        headerLayouts[4].setOnClickListener(mClick);

        headerText[0] = (TextView) mHeader.findViewById(R.id.text_jinghua1);
        headerText[1] = (TextView) mHeader.findViewById(R.id.text_jinghua2);
        headerText[2] = (TextView) mHeader.findViewById(R.id.text_jinghua3);
        headerText[3] = (TextView) mHeader.findViewById(R.id.text_jinghua4);
        headerText[4] = (TextView) mHeader.findViewById(R.id.text_jinghua5);

        headerMore = (RelativeLayout) mHeader.findViewById(R.id.more);
        headerMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JHListActivity.startActivity(context, bbsid);
            }
        });
    }

    /**
     * Shared by the five header rows; opens the featured thread for this forum whose mGoldList
     * index is the clicked view's id.
     */
    View.OnClickListener mClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 视图id即精华列表下标
            int id = v.getId();
            GoldList tempList = listdata.mGoldList.get(id);
            ForumDetailActivity.startActivity(context, bbsid, tempList);
        }

    };

    /**
     * Receives each accesser reply. A null reply clears isloading and stops the header or the
     * footer spinner, chosen by whether page 1 was being requested. A ForumListActivity.ForumList
     * reply fills or extends the list, and any other type is ignored.
     */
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
        } else if (data instanceof ForumListActivity.ForumList) {
            isloading = false;
            ForumListActivity.ForumList templistdata = (ForumListActivity.ForumList) data;
            //缓存第一页的原始数据
            if (pageIndex == 1) {

                // Keyed by the current bbsid, so a later page-1 reply for the same forum
                // overwrites the entry.
                bbsidMap.put(bbsid, new WeakReference<String>(templistdata.jsonResult));
                changeData(templistdata);
            } else {
                listdata.mThreadList.addAll(templistdata.mThreadList);
            }
            showView();
            // From here pageIndex names the page after the one just shown.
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

    /**
     * Parses cached reply text in doInBackground and applies it on the UI thread, without touching
     * pageIndex or bbsidMap.
     */
    class GetDateTask extends AsyncTask<String, Integer, Object> {

        @Override
        public void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if (result != null) {
                if (context != null) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (result instanceof ForumListActivity.ForumList) {
                                ForumListActivity.ForumList templistdata = (ForumListActivity.ForumList) result;
                                changeData(templistdata);
                                if (mAdapter != null) {
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    mAdapter = new ForumListAdapter(context, listdata.mThreadList);
                                    mList.setAdapter(mAdapter);
                                    mAdapter.notifyDataSetChanged();
                                }
                                showView();
                            }
                        }
                    });

                }
            }
        }

        @Override
        public Object doInBackground(String... params) {
            ForumListActivity.ForumList tempData = null;
            if (params != null && params.length > 0) {
                String temp = params[0];
                // Parsing uses ForumListAccesser's static dealData; with no parameter the task
                // returns null, which onPostExecute skips.
                tempData = ForumListAccesser.dealData(0, temp, false);
            }
            return tempData;
        }

    }

    SQLiteHelper mSQLiteHelper;

    /**
     * Renders ThreadList rows from the list it was given, reusing recycled rows through the
     * ViewHold stored as their tag.
     */
    public class ForumListAdapter extends BaseAdapter {
        ArrayList<ThreadList> mList;
        Context context;
        LayoutInflater mInflater;
        /**
         * Format string from resources; each row formats its thread's size into it.
         */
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
            // Returns null for every position, so click handlers read the list themselves.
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
            // A new row is inflated and its six text views kept in a ViewHold tag; a recycled row
            // reuses that tag, so it must have come from this adapter.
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
            // An out-of-range position leaves the row showing whatever text it held before.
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

    /**
     * Holds one forum reply: name, id, chat group, raw JSON text, and featured and thread lists
     * that both start empty. listdata is of the other type, ForumListActivity.ForumList.
     */
    public static class ForumList {
        public String bbsname;
        public String bbsid;
        public ChatGroupInfo group;
        public String jsonResult;

        public ArrayList<GoldList> mGoldList = new ArrayList<GoldList>();
        public ArrayList<ThreadList> mThreadList = new ArrayList<ThreadList>();
    }
}
