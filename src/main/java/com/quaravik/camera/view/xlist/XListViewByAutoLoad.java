package com.quaravik.camera.view.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with one header row (so list positions are adapter positions + 1): pulling it down
 * past the refresh height and letting go calls onRefresh. While load-more is enabled, a footer
 * row calls onLoadMore when the list is scrolled to the end or the footer is tapped.
 */
public class XListViewByAutoLoad extends ListView implements AbsListView.OnScrollListener {

    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private XListViewListener listener;
    private TextView headerView;
    private TextView footerView;
    /**
     * 50dp. This is both the footer's height and the pull distance that triggers a refresh.
     */
    private int rowHeight;
    /**
     * The header's current pulled height; held at rowHeight while refreshing.
     */
    private float headerHeight;
    /**
     * -1 means no ACTION_DOWN was seen, so the first move counts as zero travel.
     */
    private float lastY = -1;
    private boolean pulling;
    private boolean refreshing;
    private boolean loading;
    private boolean pullLoadEnable;

    public XListViewByAutoLoad(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowHeight = (int) (50 * getResources().getDisplayMetrics().density);
        headerView = makeRow(context, "下拉刷新");
        // The header is not selectable and starts at height 0, hidden.
        addHeaderView(headerView, null, false);
        setRowHeight(headerView, 0);
        footerView = makeRow(context, "加载更多");
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The footer stays at height 0 until setPullLoadEnable(true).
        addFooterView(footerView, null, false);
        setRowHeight(footerView, 0);
        setOnScrollListener(this);
    }

    private TextView makeRow(Context context, String text) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        row.setTextColor(0xFF999999);
        row.setText(text);
        row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        return row;
    }

    private void setRowHeight(View row, int height) {
        row.getLayoutParams().height = height;
        row.requestLayout();
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        // Disabling hides the footer and makes startLoadMore return early.
        setRowHeight(footerView, enable ? rowHeight : 0);
    }

    /**
     * The owner calls this when a refresh ends; it is also used when a pull is released short.
     */
    public void stopRefresh() {
        refreshing = false;
        headerHeight = 0;
        headerView.setText("下拉刷新");
        setRowHeight(headerView, 0);
    }

    /**
     * The footer stays shown; only the loading flag and text reset.
     */
    public void stopLoadMore() {
        loading = false;
        footerView.setText("加载更多");
    }

    private void startLoadMore() {
        // One load at a time, none during a refresh, and none without a listener.
        if (!pullLoadEnable || loading || refreshing || listener == null)
            return;
        loading = true;
        footerView.setText("正在加载...");
        listener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates, so the rows shifting as the header grows do not distort
                // the travel.
                lastY = ev.getRawY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = lastY < 0 ? 0 : ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // Pulling works only at the top. A header that is already open also follows upward
                // moves, so it can be pushed closed.
                if (!refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || dy > 0)) {
                    if (!pulling) {
                        // the list gets no tap or long press out of a pull
                        pulling = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    // the header follows half the finger's travel
                    headerHeight = Math.max(0, headerHeight + dy / 2);
                    headerView.setText(headerHeight >= rowHeight ? "松开刷新" : "下拉刷新");
                    // Example: at density 2 (rowHeight 100 px), 200 px of finger travel reaches
                    // the release-to-refresh height.
                    setRowHeight(headerView, (int) headerHeight);
                    setSelection(0);
                    // Consuming the move keeps the list from scrolling during a pull.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pulling) {
                    pulling = false;
                    // Releasing at or past rowHeight starts a refresh. The header stays at
                    // rowHeight until stopRefresh.
                    if (headerHeight >= rowHeight && listener != null) {
                        refreshing = true;
                        headerHeight = rowHeight;
                        headerView.setText("正在刷新...");
                        setRowHeight(headerView, rowHeight);
                        listener.onRefresh();
                    } else {
                        stopRefresh();
                    }
                    // The release of a pull is consumed, so the list sees no click.
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * getCount includes the header and footer, so getCount() - 1 is the footer: it must be
     * scrolled into view.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // only a scroll by the user reaches here, so a short list does not load on its own
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1)
            startLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
