// Stand-in for jingchen's PullToRefreshLayout (com.jingchen.pulltorefresh).
package com.jingchen.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 包住布局中的一个 ListView。列表在顶部时下拉超过阈值后松手即刷新（onRefresh），列表有数据且在底部时上拉超过阈值
 * 后松手即加载更多（onLoadMore）；刷新或加载进行中不响应拖动。结果由 refreshFinish / loadmoreFinish 报告（0 为成功），
 * 状态文字短暂显示后隐藏。
 */
public class PullToRefreshLayout extends FrameLayout {
    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;

    private final int threshold;
    private final int touchSlop;
    private ListView listView;
    private TextView statusView;
    private OnPullListener listener;
    private int state = IDLE;
    private float downY;

    private final Runnable hideStatus = new Runnable() {
        public void run() {
            statusView.setVisibility(View.GONE);
        }
    };

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            // This takes the last ListView child as the pullable view. The jingchen layout instead
            // uses its second child, which must implement Pullable, with the refresh header first
            // and the load-more view third.
            if (getChildAt(i) instanceof ListView) {
                listView = (ListView) getChildAt(i);
            }
        }
        // 状态文字加在列表之后，盖在列表上面
        statusView = new TextView(getContext());
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(Color.WHITE);
        statusView.setBackgroundColor(0x99000000);
        int padding = threshold / 5;
        statusView.setPadding(padding, padding, padding, padding);
        statusView.setVisibility(View.GONE);
        addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public View getPullableView() {
        return listView;
    }

    public void setOnPullListener(OnPullListener listener) {
        this.listener = listener;
    }

    /**
     * 开始刷新，回调 onRefresh；刷新进行中再调用也会再次回调。
     */
    public void autoRefresh() {
        state = REFRESHING;
        showStatus("正在刷新...", Gravity.TOP);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /**
     * 刷新结束，0 为成功。
     */
    public void refreshFinish(int result) {
        finish(result == 0 ? "刷新成功" : "刷新失败");
    }

    /**
     * 加载更多结束，0 为成功。
     */
    public void loadmoreFinish(int result) {
        finish(result == 0 ? "加载成功" : "加载失败");
    }

    private void loadMore() {
        state = LOADING;
        showStatus("正在加载...", Gravity.BOTTOM);
        if (listener != null) {
            listener.onLoadMore(this);
        }
    }

    private void finish(String text) {
        state = IDLE;
        statusView.setText(text);
        removeCallbacks(hideStatus);
        postDelayed(hideStatus, 800);
    }

    private void showStatus(String text, int gravity) {
        removeCallbacks(hideStatus);
        LayoutParams params = (LayoutParams) statusView.getLayoutParams();
        params.gravity = gravity;
        statusView.setLayoutParams(params);
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * 下拉（dy > 0）要求列表已在顶部，上拉要求列表有数据且已在底部。
     */
    private boolean canPull(float dy) {
        if (state != IDLE || dy == 0) {
            return false;
        }
        if (dy > 0) {
            return !listView.canScrollVertically(-1);
        }
        return listView.getCount() > 0 && !listView.canScrollVertically(1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            return Math.abs(dy) > touchSlop && canPull(dy);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            // The list follows the finger at a fixed half ratio here, while the library's drag
            // ratio changes with pull distance. The library also animates the view back, where
            // this stub snaps it to zero.
            if (canPull(dy)) {
                // 列表跟随手指移动一半的距离
                listView.setTranslationY(dy / 2);
                boolean ready = Math.abs(dy) >= threshold;
                if (dy > 0) {
                    showStatus(ready ? "释放立即刷新" : "下拉刷新", Gravity.TOP);
                } else {
                    showStatus(ready ? "释放立即加载" : "上拉加载更多", Gravity.BOTTOM);
                }
            } else {
                listView.setTranslationY(0);
                if (state == IDLE) {
                    statusView.setVisibility(View.GONE);
                }
            }
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            listView.setTranslationY(0);
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && canPull(dy) && Math.abs(dy) >= threshold) {
                if (dy > 0) {
                    autoRefresh();
                } else {
                    loadMore();
                }
            } else if (state == IDLE) {
                statusView.setVisibility(View.GONE);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * 刷新与加载更多的监听。
     */
    public interface OnPullListener {
        /**
         * 刷新
         */
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        /**
         * 加载更多
         */
        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }
}
