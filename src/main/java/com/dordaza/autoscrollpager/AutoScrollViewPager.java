/*
 * Moves a ViewPager forward one page every INTERVAL ms. It does this with a Runnable that reposts
 * itself on a main-thread Handler. startAutoScroll sets a flag and schedules the task. Detaching
 * from the window removes pending posts, and reattaching restarts them while the flag is set.
 */
package com.dordaza.autoscrollpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 自动翻页的ViewPager：startAutoScroll后每隔3秒翻到下一页，setCycle(true)时从最后一页回到第一页
 */
public class AutoScrollViewPager extends ViewPager {

    /**
     * Delay in milliseconds between page turns, and also before the first turn.
     */
    private static final int INTERVAL = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean cycle;
    private boolean autoScroll;

    /**
     * Reposts itself after every run, so one start keeps it going until onDetachedFromWindow
     * removes it. With 3 pages and current item 2, next is 3, so it goes back to 0 only when cycle
     * is set. A null adapter gives count 0 and no page change.
     */
    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            int next = getCurrentItem() + 1;
            if (next < count) {
                setCurrentItem(next);
            } else if (cycle && count > 1) {
                setCurrentItem(0);
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first stops repeated calls from queuing a second copy, which would double the
        // paging rate.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, INTERVAL);
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (autoScroll) {
            startAutoScroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }
}
