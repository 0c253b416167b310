/*
 * Shows one category of news as a paged, pull-to-refresh list, where the category comes from the
 * "INTENT_INTEGER" argument. When the view is built, GetDateTask reads that category's cached JSON
 * from Settings on a background thread and shows it. It then asks MainListAccesser for fresh data,
 * or starts a header refresh if nothing was cached. Answers come back through update(): page 1
 * replaces mList and puts the hot story in front, later pages are appended, and pageIndex moves on
 * after each success. isLoading, set before each scroll or footer request and cleared in update(),
 * stops those loads from overlapping. A failed request with nothing yet to show swaps the list for
 * the no_news panel.
 */
package com.evlevo.m6park;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevo.m6park.accesser.MainListAccesser;
import com.evlevo.m6park.json.JSONObjectHelper;
import com.evlevo.m6park.news.NewsActivity;
import com.evlevo.m6park.news.NewsDetailActivity;
import com.evlevo.m6park.types.NewsHot;
import com.evlevo.m6park.types.NewsListItem;
import com.evlevo.m6park.types.NewsListResult;
import com.evlevo.m6park.utils.BaseTask;
import com.evlevo.m6park.utils.BitmapCache;
import com.evlevo.m6park.utils.DownloadTask;
import com.evlevo.m6park.utils.TimeUtils;
import com.evlevo.m6park.view.PulltoRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class TabNewsFragment extends BaseFragment implements PulltoRefreshView.OnHeaderRefreshListener, PulltoRefreshView.OnFooterRefreshListener
{
    public final String TAG = "TabNewsFragment";
    Activity mContext;
    PulltoRefreshView mPullToRefreshView;
    ListView mListView;
    RelativeLayout no_news;
    Button refresh;
    /**
     * Category id from the arguments; it picks the cache key in GetDateTask and is sent with every
     * request.
     */
    int mType = 0;
    /**
     * Next page to ask for. It is reset to 1 for any refresh and raised by one only after a
     * successful answer, so a failed page is asked for again next time.
     */
    int pageIndex = 1;
    public HashMap<String, Boolean> isRead = new HashMap<String, Boolean>();
    /**
     * Rows the adapter draws. Page 1 and the cache replace it outright, later pages add to it, and
     * it can become null when a result carries no list.
     */
    ArrayList<NewsListItem> mList = new ArrayList<NewsListItem>();
    NewsAdapter mNewsAdapter;
    /**
     * True from the moment a scroll or footer load is sent until update() handles its answer.
     */
    boolean isLoading = false;

    View headerView;
    ImageView imageViewHot;
    View layoutHotTitle;
    TextView textviewHot;
    NewsHot mNewsHot;
    /**
     * Title colours for read and unread text rows, looked up once here so getView need not fetch
     * resources for every row.
     */
    int isreadColor;
    int unreadColor;

    /**
     * Shared by the hot header image and every picture row: when any image finishes downloading,
     * the whole list is redrawn. A failed download does nothing, so that image view stays as it
     * was.
     */
    DownloadTask.DownloadListener hotimageDownLoadListener = new DownloadTask.DownloadListener()
    {
        @Override
        public void onFinish(String url, byte[] data)
        {
            Log.e("", "hotimageDownLoadListener:" + url);
            // The download may finish off the main thread, and adapter changes must happen on the
            // UI thread.
            mContext.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mNewsAdapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public void onError(String url, Exception e)
        {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        Bundle b = getArguments();
        if(b != null)
        {
            // Without arguments mType stays 0.
            mType = b.getInt("INTENT_INTEGER");
            COM.LOGI(TAG, " mType:" + mType);
        }
        isreadColor = getResources().getColor(R.color.a9a9a9);
        unreadColor = getResources().getColor(R.color.tab_bg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        COM.LOGE(TAG, "onCreateView++:" + System.currentTimeMillis());
        View view = inflater.inflate(R.layout.tab_news_fragment, null);
        mListView = (ListView)view.findViewById(R.id.news_list);
        mPullToRefreshView = (PulltoRefreshView)view.findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        no_news = (RelativeLayout)view.findViewById(R.id.no_news);
        no_news.setVisibility(View.GONE);
        refresh = (Button)view.findViewById(R.id.buttonRefresh);
        refresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The retry button starts over from page 1 and shows the list again instead of the
                // empty panel; headerRefreshing asks for the page.
                pageIndex = 1;
                no_news.setVisibility(View.GONE);
                mPullToRefreshView.setVisibility(View.VISIBLE);
                mPullToRefreshView.headerRefreshing();
            }
        });
        // Built here and not in onCreate: the adapter reads mContext in its field initialisers, so
        // onCreate must have run first.
        mNewsAdapter = new NewsAdapter(mContext);
        mListView.setAdapter(mNewsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Guards against clicks while mList is null or shorter than the position, for
                // example just after a result with no list.
                if(mList == null)
                {
                    return;
                }
                if(position < 0 || position >= mList.size())
                {
                    return;
                }
                NewsListItem item = mList.get(position);
                // Only a change from unread to read needs a redraw, so the title switches to
                // isreadColor; re-opening a read item skips it.
                boolean isRefresh = false;
                if(!item.isread)
                {
                    isRefresh = true;
                }
                item.isread = true;
                NewsDetailActivity.startActivity(mContext, item);
                if(isRefresh)
                {
                    mNewsAdapter.notifyDataSetChanged();
                }
            }
        });
        // Loads the next page before the user reaches the end (see onScroll).
        mListView.setOnScrollListener(loadListener);

        no_news.setVisibility(View.GONE);
        mPullToRefreshView.setVisibility(View.VISIBLE);
        // Shows cached data first; the fresh request is started from GetDateTask.onFinish once the
        // cache has been handled.
        GetDateTask mGetDateTask = new GetDateTask("");
        mGetDateTask.execute();
        pageIndex = 1;
        return view;
    }

    /**
     * The request now running, kept so getNews can cancel it before starting another.
     */
    MainListAccesser mAccess;

    /**
     * Requests the page held in pageIndex, not the argument. Callers set pageIndex before calling.
     * A request still running is cancelled, so its late answer can't be taken for this page.
     */
    public void getNews(int page)
    {
        if(mAccess != null)
        {
            mAccess.cancel();
        }
        mAccess = new MainListAccesser();
        mAccess.addObserver(this);
        // The answer arrives in update(), because this fragment is registered as the observer.
        mAccess.start(pageIndex, mType);
    }

    /**
     * Scroll bookkeeping for onScroll. lastVisibleItemPosition is the first visible position from
     * the previous event and is used to tell whether the list moved down.
     */
    int lastVisibleItemPosition;
    int lastItem;
    int dataTotalNum = 0;
    /**
     * True while the list is being dragged or flung, false once it settles.
     */
    public boolean scrollFlag = false;// 标记是否滑动

    /**
     * Binds mNewsHot into a header view. The header is added only if the list has none, so calling
     * this again does not stack duplicate headers. It does nothing while mNewsHot is null.
     */
    public void setHotPicNews()
    {
        if(mNewsHot != null)
        {
            int headerViewCount = mListView.getHeaderViewsCount();
            if(headerViewCount == 0)
            {
                mListView.addHeaderView(headerView);
            }
            // Reuses the list's download listener, so the redraw when the image arrives goes
            // through the adapter.
            BitmapCache.SetImageView(imageViewHot, 0, mNewsHot.image, hotimageDownLoadListener);
            imageViewHot.invalidate();
            mNewsAdapter.notifyDataSetChanged();
            layoutHotTitle.setVisibility(View.VISIBLE);
            textviewHot.setText(mNewsHot.title);
            Log.e("", "setHotPicNews");
        }
    }

    AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener()
    {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            // Position just past the last visible row.
            lastItem = firstVisibleItem + visibleItemCount;
            // Loads more only on scrolling downward. A scroll upward, or an event at the same
            // position, never sends a request.
            if(firstVisibleItem > lastVisibleItemPosition)
            {
                // With 20 rows, dataTotalNum is 19 and loading starts once lastItem reaches 14,
                // for example with first visible 8 and 6 rows visible.
                dataTotalNum = mList.size() - 1;
                // 提前5条数据开始加载更多
                if(!isLoading && (lastItem >= dataTotalNum - 5))
                {
                    // Stays set until update() runs, so further scroll events don't send a second
                    // request for the same page. Set first: a request without a network answers at
                    // once.
                    isLoading = true;
                    getNews(pageIndex);
                }
            }
            // Saved for the next event's direction check.
            lastVisibleItemPosition = firstVisibleItem;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                scrollFlag = true;
            else
                scrollFlag = false;
        }
    };

    public class NewsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private int color = mContext.getResources().getColor(R.color.a9a9a9);

        public NewsAdapter(Context context)
        {
        }

        @Override
        public int getCount()
        {
            // Null and empty lists both report no rows.
            return mList == null || mList.size() == 0 ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when there is none to recycle. The ViewHolder keeps its
            // looked-up children so later binds skip findViewById.
            if(convertView == null)
            {
                convertView = mInflater.inflate(R.layout.news_list_item, null);
                holder = new ViewHolder();

                holder.layoutTextItem = convertView.findViewById(R.id.layoutNewsTextItem);
                holder.layoutPicItem = convertView.findViewById(R.id.layoutNewsPicItem);

                holder.textViewPicNewsTitle = (TextView)convertView.findViewById(R.id.textViewHot);
                holder.imageViewPic = (ImageView)convertView.findViewById(R.id.imageViewHot);

                holder.textViewNewsTitle = (TextView)convertView.findViewById(R.id.textViewNewsTitle);
                holder.textViewTime = (TextView)convertView.findViewById(R.id.textViewTime);
                holder.textViewReadCount = (TextView)convertView.findViewById(R.id.textViewReadCount);

                holder.textViewNewsTitle = (TextView)convertView.findViewById(R.id.textViewNewsTitle);
                holder.textViewCommentCount = (TextView)convertView.findViewById(R.id.textViewCommentCount);

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            // A recycled row may hold the other layout, so each case below sets both visibilities
            // and not just the one it shows.
            if(mList != null)
            {
                NewsListItem item = mList.get(position);
                if(item != null)
                {
                    // TYPE_TEXT is a text row with read colouring and counts. TYPE_PIC is a picture row
                    // with title and image.
                    switch(item.type)
                    {
                    case NewsListItem.TYPE_TEXT:
                        holder.layoutTextItem.setVisibility(View.VISIBLE);
                        holder.layoutPicItem.setVisibility(View.GONE);

                        if(item.isread)
                            holder.textViewNewsTitle.setTextColor(isreadColor);
                        else
                            holder.textViewNewsTitle.setTextColor(unreadColor);
                        holder.textViewNewsTitle.setText(item.title);
                        // dateline is turned into display text by TimeUtils.getDiaryTime.
                        holder.textViewTime.setText(TimeUtils.getDiaryTime(mContext, item.dateline));
                        holder.textViewReadCount.setText("" + item.views);
                        holder.textViewCommentCount.setText("" + item.replies);
                        break;
                    case NewsListItem.TYPE_PIC:
                        holder.layoutTextItem.setVisibility(View.GONE);
                        holder.layoutPicItem.setVisibility(View.VISIBLE);

                        holder.textViewPicNewsTitle.setText(item.title);
                        // The image may load later; hotimageDownLoadListener then redraws the
                        // list.
                        BitmapCache.SetImageView(holder.imageViewPic, 0, item.image, hotimageDownLoadListener);
                        break;
                    }
                }
            }
            return convertView;
        }

        public class ViewHolder
        {
            // news item;
            public View layoutTextItem;
            public TextView textViewNewsTitle;
            public TextView textViewTime;
            public TextView textViewReadCount;
            public TextView textViewCommentCount;

            // news hot item;
            public View layoutPicItem;
            public ImageView imageViewPic;
            public TextView textViewPicNewsTitle;

        }
    }

    /**
     * Loads the cached list for mType off the main thread, then on the UI thread shows it and
     * chooses whether to refresh over the network or start a header refresh.
     */
    public class GetDateTask extends BaseTask
    {

        public GetDateTask(String url)
        {
            super(url);
            this.TAG = "GetDateTask";
        }

        @Override
        public Object doInBackground(Object... params)
        {

            NewsListResult re = new NewsListResult();
            String cache = null;
            // Only the three known category ids have a cache key. Any other mType leaves cache
            // null and falls through to the header refresh in onFinish.
            switch(mType)
            {
            case NewsActivity.ID_NEWS_MAIN:
                cache = Settings.getInstance().getString(Settings.KEY_HOME_NEWS_LIST);
                break;
            case NewsActivity.ID_NEWS_HOTCLICK:
                cache = Settings.getInstance().getString(Settings.KEY_HOT_CLICK_LIST);
                break;
            case NewsActivity.ID_NEWS_COMMENTHOT:
                cache = Settings.getInstance().getString(Settings.KEY_HOT_COMMENT_LIST);
                break;
            }
            if(cache != null && cache.length() > 0)
            {
                JSONObjectHelper mJSONObjectHelper = new JSONObjectHelper(cache);
                re = MainListAccesser.getData(mJSONObjectHelper, re);
                // Puts the hot story in front the same way update() does for page 1, so the cached
                // list looks like a fresh first page. A blank nid means there is no hot story to
                // show.
                if(re != null && re.mNewsHot != null && re.mNewsHot.nid != null && !re.mNewsHot.nid.equals(""))
                {
                    NewsListItem item = new NewsListItem();
                    item.title = re.mNewsHot.title;
                    item.nid = re.mNewsHot.nid;
                    item.image = re.mNewsHot.image;
                    item.type = NewsListItem.TYPE_PIC;
                    if(re.mList != null)
                    {
                        re.mList.add(0, item);
                    }
                }
            }
            Log.e("", "GetDateTask doInBackground");
            // With no cache this is an empty NewsListResult.
            return re;
        }

        @Override
        public void onFinish(final Object result)
        {
            Log.e("", "GetDateTask onFinish result" + result);
            mContext.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if(result != null)
                    {
                        NewsListResult re = (NewsListResult)result;
                        // Shows the cached rows at once; the fresh page 1 replaces them when it
                        // arrives in update().
                        mList = re.mList;
                        if(mList != null && mList.size() != 0)
                        {
                            // Set before the request so a scroll event can't send a second one
                            // while it runs.
                            isLoading = true;
                            getNews(pageIndex);
                        }
                        else
                        {
                            // An empty cache leaves the list blank, so a visible header refresh
                            // fetches page 1.
                            pageIndex = 1;
                            if(mPullToRefreshView != null)
                                mPullToRefreshView.headerRefreshing();
                        }
                        mNewsAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        pageIndex = 1;
                        if(mPullToRefreshView != null)
                            mPullToRefreshView.headerRefreshing();
                    }
                }
            });

            // Called after the UI work has only been posted, so the base class finishes before
            // that Runnable runs.
            super.onFinish(result);
        }

    }

    /**
     * Receives each MainListAccesser answer on whatever thread the accesser notifies from.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        // Cleared before any check, so even an answer of an unexpected type unblocks further
        // loads.
        isLoading = false;
        if(data != null && data instanceof NewsListResult)
        {
            NewsListResult re = (NewsListResult)data;
            // A result that isn't a success takes the else branch, which shows its mResultString.
            if(re != null && re.isSuccess == true)
            {
                // pageIndex still holds the page that was asked for, because it is raised only at
                // the end of this branch.
                if(pageIndex == 1)
                {
                    // Overwritten on every page-1 answer, and becomes null when the answer has no
                    // hot story.
                    mNewsHot = re.mNewsHot;
                    if(mNewsHot != null && mNewsHot.nid != null && !mNewsHot.nid.equals(""))
                    {
                        NewsListItem item = new NewsListItem();
                        item.title = mNewsHot.title;
                        item.nid = mNewsHot.nid;
                        item.image = mNewsHot.image;
                        item.type = NewsListItem.TYPE_PIC;
                        if(re.mList != null)
                        {
                            // The hot story is put in front as a TYPE_PIC row, so getView draws it
                            // with the picture layout.
                            re.mList.add(0, item);
                        }
                    }
                    if(re.mList != null)
                    {
                        // Each row's nid is passed to COM.getHotDetailCache; null rows are
                        // skipped.
                        for(NewsListItem child : re.mList)
                        {
                            if(child != null)
                            {
                                COM.getHotDetailCache(child.nid);
                            }
                        }
                    }

                    mList = re.mList;
                    if(mNewsAdapter != null)
                    {
                        mNewsAdapter.notifyDataSetChanged();
                    }
                    if(mPullToRefreshView != null)
                    {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }
                }
                else
                {
                    // Later pages are added after the rows already shown, so the hot story stays
                    // first.
                    mList.addAll(re.mList);
                    if(mNewsAdapter != null)
                    {
                        mNewsAdapter.notifyDataSetChanged();
                    }
                    if(mPullToRefreshView != null)
                    {
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                }
                // After page 1 succeeds this is 2, so the next scroll or footer load asks for page
                // 2.
                pageIndex++;
            }
            else
            {
                ToastAPI.showShort(mContext, re.mResultString);
                // The no_news panel replaces the list only when there is nothing to show; existing
                // rows stay visible after a failed later page.
                if(mList == null || mList.size() == 0)
                {
                    if(no_news != null)
                    {
                        no_news.setVisibility(View.VISIBLE);
                    }
                    if(mPullToRefreshView != null)
                        mPullToRefreshView.setVisibility(View.GONE);
                }
                if(mPullToRefreshView != null)
                {
                    // Ends whichever indicator started this request: header for page 1, footer for
                    // later pages.
                    if(pageIndex == 1)
                    {
                        mPullToRefreshView.onHeaderRefreshComplete();
                    }
                    else
                    {
                        mPullToRefreshView.onFooterRefreshComplete();
                    }
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    @Override
    public void onFooterRefresh(PulltoRefreshView view)
    {
        // Skipped while a scroll-triggered or earlier footer load is still waiting for its answer.
        if(!isLoading)
        {
            isLoading = true;
            getNews(pageIndex);
        }
    }

    @Override
    public void onHeaderRefresh(PulltoRefreshView view)
    {
        // A header pull always starts over from page 1, even while a footer load is running:
        // getNews cancels that load.
        pageIndex = 1;
        getNews(pageIndex);
    }

}
