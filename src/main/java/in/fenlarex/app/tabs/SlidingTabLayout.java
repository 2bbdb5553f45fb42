/*
 * Shows a horizontally scrolling row of tabs that stays in step with a ViewPager. setCustomTabView
 * must come before setViewPager, which inflates one tab per adapter page into a TabStrip and
 * registers InternalViewPagerListener on the pager. As the pager scrolls, the listener passes the
 * page and fraction to TabStrip, which slides its underline between two tabs, and scrolls the row
 * so the tab stays visible. A tap on a tab finds its index and sets the pager's current item.
 */
package in.fenlarex.app.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.fenlarex.app.R;

/**
 * A scrolling row of tabs for a ViewPager: one tab per page, titled from the adapter's
 * getPageTitle, built from the layout given to setCustomTabView. Tapping a tab shows its page;
 * the selected tab and its underline follow the pager and are scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * How much of the tab before the selected one stays visible when the row scrolls; the
     * constructor turns it into pixels.
     */
    private static final int TITLE_OFFSET_DIPS = 24;

    private int mTitleOffset;
    private int mTabViewLayoutId;
    private int mTabViewTextViewId;
    private ViewPager mViewPager;
    private final TabStrip mTabStrip;
    private final InternalViewPagerListener mPageListener = new InternalViewPagerListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Fill-viewport stretches the strip to at least this view's width, so a few tabs still
        // span the row.
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        // At density 2.0 this is 24 * 2 = 48 px; the cast drops any fraction.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new TabStrip(context);
        // The TabStrip is the scroll view's only child; every tab is added to it, not to this
        // view.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each tab is inflated from layoutResId; its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        // The ids are only stored; populateTabStrip inflates with them, so they must be set before
        // setViewPager.
        mTabViewLayoutId = layoutResId;
        mTabViewTextViewId = textViewId;
    }

    /**
     * Rebuilds the tabs from the pager's adapter and follows its page changes from now on.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager loses the listener so its scrolling no longer moves this row; the tabs are
        // cleared even when null is passed, leaving an empty row.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageListener);
        }
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // With no adapter the row stays empty; a later adapter change shows no tabs until
        // setViewPager is called again.
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // One listener serves every tab and finds the tapped tab's index by comparing it with each
        // child in turn.
        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    if (v == mTabStrip.getChildAt(i)) {
                        mViewPager.setCurrentItem(i);
                        return;
                    }
                }
            }
        };
        // The current page is read once, so a pager already past page 0 starts with the matching
        // tab selected and underlined.
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = inflater.inflate(mTabViewLayoutId, mTabStrip, false);
            TextView tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
            tabTitleView.setText(adapter.getPageTitle(i));
            tabView.setOnClickListener(tabClickListener);
            tabView.setSelected(i == current);
            mTabStrip.addView(tabView);
        }
        mTabStrip.onViewPagerPageChanged(current, 0f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mViewPager != null) {
            // Scrolls the row to the current tab when the view is attached to a window.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        int tabStripChildCount = mTabStrip.getChildCount();
        // An index outside the tabs, or an empty row, leaves the scroll position alone.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            // For a tab with left 300, an offset of 50 and a title offset of 48, the row scrolls
            // to 300 + 50 - 48 = 302; tab 0 with no offset scrolls to its own left, since no tab
            // lies before it.
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            if (tabIndex > 0 || positionOffset > 0) {
                // Keep part of the previous tab in view.
                targetScrollX -= mTitleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * Only the tab at position is marked selected, so each tab's drawables can show its state.
     */
    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by the pager; it starts at 0, the value of SCROLL_STATE_IDLE.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the view and positionOffset the fraction from 0
            // to 1 toward the next page.
            int tabStripChildCount = mTabStrip.getChildCount();
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            View selectedTitle = mTabStrip.getChildAt(position);
            // With a tab 200 px wide and an offset of 0.25, the row scrolls a further 50 px,
            // moving in step with the drag.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // While idle (a tap or setCurrentItem without scrolling) onPageScrolled does not move
            // the underline, so it is moved here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Selection is updated in every scroll state, so the selected tab changes as soon as
            // the pager picks a page, even mid-scroll.
            selectTab(position);
        }
    }

    /**
     * The row that holds the tabs and draws the underline under the selected one, sliding it
     * between two tabs while the pager scrolls.
     */
    private static class TabStrip extends LinearLayout {

        private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

        private final int mSelectedIndicatorThickness;
        private final Paint mSelectedIndicatorPaint;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the underline would never be
            // drawn.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // At density 3.0 the underline is 3 * 3 = 9 px thick.
            mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
            mSelectedIndicatorPaint = new Paint();
            mSelectedIndicatorPaint.setColor(getResources().getColor(R.color.lightGreen));
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            // Asks for a redraw so onDraw places the underline with the new values.
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int height = getHeight();
            int childCount = getChildCount();
            // Nothing is drawn when there are no tabs or the stored position is past the last tab,
            // as after the tabs are cleared.
            if (childCount > 0 && mSelectedPosition < childCount) {
                View selectedTitle = getChildAt(mSelectedPosition);
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                // Between two tabs both edges move linearly: current tab 0 to 200, next 200 to 350
                // and offset 0.5 give left 100 and right 275; the last tab has no next one and
                // keeps its own edges.
                if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                    View nextTitle = getChildAt(mSelectedPosition + 1);
                    left = (int) (mSelectionOffset * nextTitle.getLeft() + (1.0f - mSelectionOffset) * left);
                    right = (int) (mSelectionOffset * nextTitle.getRight() + (1.0f - mSelectionOffset) * right);
                }
                // The underline spans the computed edges and sits on the bottom of the strip, its
                // height the indicator thickness.
                canvas.drawRect(left, height - mSelectedIndicatorThickness, right, height, mSelectedIndicatorPaint);
            }
        }
    }
}
