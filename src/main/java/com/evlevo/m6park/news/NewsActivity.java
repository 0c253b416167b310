/*
 * Three-tab news screen in which a ViewPagerFixed pages through three TabNewsFragment instances,
 * each given its tab index, while a row of three clickable headers with underlines mirrors the
 * current page. Tapping a header highlights it and moves the pager, and swiping reaches setSelect
 * through the page listener, so both paths keep header colors and underlines matched to the page.
 * The index constants 0 to 2 are shared by the header arrays, the fragment cache and the adapter
 * positions.
 */
package com.evlevo.m6park.news;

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
import com.evlevo.m6park.TabNewsFragment;
import com.evlevo.m6park.widget.ViewPagerFixed;

public class NewsActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Cache of created fragments indexed by the ID_NEWS_ constants; slots are filled lazily in
     * getItem and never cleared here.
     */
    public Fragment[] mFragmentArray = new Fragment[3];
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPagerFixed mViewPager;

    /**
     * Header texts and underlines, indexed 0 to 2 in the same order as the pages.
     */
    TextView[] mTextTitle = new TextView[3];
    View[] mTabLine = new View[3];

    public static final int ID_NEWS_MAIN = 0;
    public static final int ID_NEWS_HOTCLICK = 1;
    public static final int ID_NEWS_COMMENTHOT = 2;

    /**
     * Colors read once in onCreate and applied by setSelect to the selected header and to the
     * other two.
     */
    int textColorSelect;
    int textColorDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Resources resources = getResources();
        textColorSelect = resources.getColor(R.color.news_tab_text_select);
        textColorDefault = resources.getColor(R.color.news_tab_text_default);
        mTextTitle[0] = (TextView) findViewById(R.id.textViewMainNews);
        mTextTitle[1] = (TextView) findViewById(R.id.textViewHotClick);
        mTextTitle[2] = (TextView) findViewById(R.id.textViewHotComment);

        mTabLine[0] = findViewById(R.id.tabline);
        mTabLine[1] = findViewById(R.id.tabline1);
        mTabLine[2] = findViewById(R.id.tabline2);
        View layoutClick = findViewById(R.id.layoutHomeNews);
        layoutClick.setOnClickListener(this);
        findViewById(R.id.layoutHotClick).setOnClickListener(this);
        findViewById(R.id.layoutHotComment).setOnClickListener(this);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPagerFixed) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
    }

    /**
     * Only onPageSelected is used; scroll progress and state are ignored, so the header switches
     * once a page becomes selected, not while dragging.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            setSelect(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    public void setSelect(int idIndex) {
        // Indexes outside 0 to 2 are ignored and leave the highlight unchanged; otherwise one
        // header is colored and underlined and the other two are reset, e.g. setSelect(1) selects
        // the hot-click header.
        if (idIndex >= 0 && idIndex <= 2) {
            for (int i = 0; i <= 2; i++) {
                if (i == idIndex) {
                    mTextTitle[i].setTextColor(textColorSelect);
                    mTabLine[i].setVisibility(View.VISIBLE);
                } else {
                    mTextTitle[i].setTextColor(textColorDefault);
                    // Unselected underlines are INVISIBLE rather than GONE, so they keep their
                    // space and the header row does not shift.
                    mTabLine[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutHomeNews:
                // setSelect is also called directly because ViewPager does not report
                // onPageSelected when the tapped page is already current; when the page does
                // change, the listener repeats the same highlight.
                setSelect(ID_NEWS_MAIN);
                mViewPager.setCurrentItem(ID_NEWS_MAIN);
                break;
            case R.id.layoutHotClick:
                setSelect(ID_NEWS_HOTCLICK);
                mViewPager.setCurrentItem(ID_NEWS_HOTCLICK);
                break;
            case R.id.layoutHotComment:
                setSelect(ID_NEWS_COMMENTHOT);
                mViewPager.setCurrentItem(ID_NEWS_COMMENTHOT);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false without calling the superclass, reporting every key press as not handled
        // here.
        return false;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a
     * fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case ID_NEWS_MAIN:
                    if (mFragmentArray[position] == null) {
                        mFragmentArray[position] = new TabNewsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("INTENT_INTEGER", position);
                        mFragmentArray[position].setArguments(bundle);
                    }
                    break;
                case ID_NEWS_HOTCLICK:
                    if (mFragmentArray[position] == null) {
                        mFragmentArray[position] = new TabNewsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("INTENT_INTEGER", position);
                        mFragmentArray[position].setArguments(bundle);
                    }
                    break;
                case ID_NEWS_COMMENTHOT:
                    if (mFragmentArray[position] == null) {
                        mFragmentArray[position] = new TabNewsFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("INTENT_INTEGER", position);
                        mFragmentArray[position].setArguments(bundle);
                    }
                    break;

                default:
                    break;
            }
            return mFragmentArray[position];
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        /**
         * POSITION_NONE marks every item as changed, so after notifyDataSetChanged the pager
         * destroys and re-instantiates its pages, and FragmentPagerAdapter re-attaches fragments
         * it finds by tag before falling back to getItem.
         */
        @Override
        public int getItemPosition(Object object) {
            // 让viewpager刷新相应的页面
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only delegates to FragmentPagerAdapter, which reuses a fragment already in the
            // FragmentManager for this position and calls getItem only when none exists.
            return super.instantiateItem(container, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from one string resource per tab; any other position yields null.
            switch (position) {
                case ID_NEWS_MAIN:
                    return getString(R.string.homepagenews);
                case ID_NEWS_HOTCLICK:
                    return getString(R.string.hotlicknews);
                case ID_NEWS_COMMENTHOT:
                    return getString(R.string.hotcommentnews);
            }
            return null;
        }
    }

}
