/*
 * A ViewPager that moves forward one page at a time on a timer and keeps a TabLayout's tabs in
 * step with the pages. One posted runnable drives the flipping. Each successful advance reposts it
 * through restartTimer, and tab taps and window visibility changes restart it too. The shared
 * active flag decides whether a timer tick moves the page; screen on/off broadcasts, attach/detach
 * and window visibility all set it. Pages map onto tabs modulo the data size, so setUpWithTabs
 * must be given the adapter before the tabs can work.
 */
package com.veltavex.beatz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.veltavex.beatz.ui.adapter.CarouselAdapter;

public class AutoScrollPager extends ViewPager {

    /**
     * Kept next to the superclass's adapter so advance can read the page count; it is only set
     * through setAdapter.
     */
    private PagerAdapter adapter;
    private CarouselAdapter dataSource;
    /**
     * Delay between flips in milliseconds; a new value takes effect the next time restartTimer
     * reposts the runnable.
     */
    private long flipIntervalMs = 3000;
    private TabLayout indicator;

    // true = normal mode, implies send callbacks to receiver
    // false = screen is off, mute our activities
    private boolean active;
    private Context context;

    /**
     * Registered in onAttachedToWindow with the view's handler, so active is written on the same
     * thread that runs flipRunnable.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                active = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                active = true;
            }
        }
    };

    private final Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            // An inactive tick does not repost itself, so flipping stays stopped until
            // restartTimer runs again, for example on a visibility change or a tab tap.
            if (active)
                advance();
        }
    };

    public AutoScrollPager(Context context) {
        super(context);
        this.context = context;
        // Starts the first countdown; if it fires while active is still false, the timer stays
        // idle until restartTimer is called.
        postDelayed(flipRunnable, flipIntervalMs);
    }

    public AutoScrollPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        postDelayed(flipRunnable, flipIntervalMs);
    }

    private void restartTimer() {
        // Removing the pending runnable first keeps at most one tick queued, so repeated restarts
        // never make pages flip faster.
        removeCallbacks(flipRunnable);
        postDelayed(flipRunnable, flipIntervalMs);
    }

    private void advance() {
        if (adapter != null) {
            int currentItem = getCurrentItem();
            // Wraps from the last page back to the first: with 5 pages, item 4 becomes 0 and item
            // 2 becomes 3.
            currentItem =
                    (currentItem == adapter.getCount() - 1) ? 0 : currentItem + 1;
            setCurrentItem(currentItem);
            // The timer is rescheduled only here, so while the adapter is null a tick does nothing
            // and the timer stops.
            restartTimer();
        }
    }

    public void setUpWithTabs(CarouselAdapter adapter, TabLayout tabs) {
        setAdapter(adapter);
        try {
            // dataSource must be assigned before setIndicator, which reads its data size to build
            // the tabs.
            this.dataSource = adapter;
            setIndicator(tabs);
            addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Pages repeat every data-size pages, so the tab is the page index modulo that
                    // size: with 4 items, page 10 selects tab 2.
                    int index = position % dataSource.getDataSize();

                    TabLayout.Tab tab = indicator.getTabAt(index);
                    assert tab != null;
                    tab.select();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        active = true;

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Passing getHandler() delivers screen broadcasts on this view's thread;
        // onDetachedFromWindow unregisters the receiver, so attach and detach must come in pairs.
        context.registerReceiver(screenReceiver, filter, null, getHandler());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        active = false;
        context.unregisterReceiver(screenReceiver);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Flipping runs only while the window is visible, and restarting here gives a fresh full
        // interval on each visibility change.
        active = visibility == View.VISIBLE;
        restartTimer();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }

    public void setFlipInterval(int seconds) {
        // Zero and negative values are ignored and the previous interval is kept; 5 becomes 5000
        // ms.
        if (seconds > 0)
            this.flipIntervalMs = seconds * 1000;
    }

    public void setIndicator(TabLayout indicator) {
        if (indicator != null) {
            try {
                this.indicator = indicator;
                // Existing tabs are cleared so the tab count matches the data size, with one
                // untitled tab per item.
                this.indicator.removeAllTabs();
                for (int i = 0; i < dataSource.getDataSize(); i++) {
                    this.indicator.addTab(this.indicator.newTab().setText(""));
                }
                this.indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Stays in the current block of repeated pages and moves to the tapped
                        // tab's slot: with 4 tabs, current item 9 and tab 2, (9 / 4) * 4 + 2 gives
                        // page 10.
                        int index = (getCurrentItem() / dataSource.getDataSize())
                                * AutoScrollPager.this.indicator.getTabCount() + tab.getPosition();
                        setCurrentItem(index);
                        restartTimer();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
