package com.zendaza.argo.Fragment;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

/**
 * The pager of RecommendVideoActivity: one VideoFragment per entry of the activity's
 * mTimeLineData. Only the shown page plays; the others are paused. Reaching the last page asks the
 * activity for more hosts (not for the own videos).
 */
public class VideoPagerFragment extends Fragment implements VideoFragment.RecommendVideoCallback {

    private static final String TAG = "VideoPagerFragment";

    public RecommendVideoActivity mActivity;
    public PagerAdapter mVideoPagerAdapter;

    private ViewPager mViewPager;
    private final SparseArray<VideoFragment> mPages = new SparseArray<>();

    public static VideoPagerFragment newInstance(RecommendVideoActivity activity) {
        VideoPagerFragment fragment = new VideoPagerFragment();
        fragment.mActivity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_pager, container, false);
        mViewPager = view.findViewById(R.id.video_pager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == mVideoPagerAdapter.getCount() - 1 && !mActivity.isShowMyVideo) {
                    mActivity.getMoreHostList();
                }
            }
        });
        refreshPagerAll();
        return view;
    }

    /** Builds every page again from the activity's list. */
    public void refreshPagerAll() {
        mPages.clear();
        mVideoPagerAdapter = new VideoPagerAdapter();
        mViewPager.setAdapter(mVideoPagerAdapter);
    }

    public void showNext() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
    }

    /** The video of that page could not be had: on the shown page, the retry message and the next page. */
    @Override
    public void onError(int positionNumber) {
        CustomLog.e(TAG, "onError : " + positionNumber);
        if (positionNumber != mViewPager.getCurrentItem()) return;
        Utils.showSimpleToast(mActivity, R.string.LN_RETRY);
        mViewPager.post(this::showNext);
    }

    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        VideoPagerAdapter() {
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return VideoFragment.newInstance(VideoPagerFragment.this, position,
                    mActivity.mTimeLineData.get(position), VideoPagerFragment.this);
        }

        @Override
        public int getCount() {
            return mActivity.mTimeLineData.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            VideoFragment page = (VideoFragment) super.instantiateItem(container, position);
            mPages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mPages.remove(position);
            super.destroyItem(container, position, object);
        }

        // After each change of pages the shown one plays and its neighbours are held.
        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            for (int i = 0; i < mPages.size(); i++) {
                VideoFragment page = mPages.valueAt(i);
                if (page.getView() == null) continue;
                if (mPages.keyAt(i) == mViewPager.getCurrentItem()) page.startVideo();
                else page.pauseVideo();
            }
        }
    }
}
