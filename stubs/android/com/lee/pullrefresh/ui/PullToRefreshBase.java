/*
 * Stand-in for the com.lee.pullrefresh library (source-only, not served by any registry): a
 * small working replacement with the members the apps call. It holds one refreshable view; when
 * scroll-loading is on and there is more data, reaching the end asks the listener for the next
 * page once, until onPullUpRefreshComplete(). Pull gestures are not drawn.
 */
package com.lee.pullrefresh.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T refreshableView;
    protected OnRefreshListener<T> refreshListener;
    protected boolean scrollLoadEnabled;
    protected boolean hasMoreData = true;
    protected boolean pullLoading;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        refreshListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
    }

    public void setPullLoadEnabled(boolean enabled) {
    }

    public void setScrollLoadEnabled(boolean enabled) {
        scrollLoadEnabled = enabled;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void onPullUpRefreshComplete() {
        pullLoading = false;
    }

    /** Called by the subclass when its last item shows. */
    protected void onReachedEnd() {
        if (scrollLoadEnabled && hasMoreData && !pullLoading && refreshListener != null) {
            pullLoading = true;
            refreshListener.onPullUpToRefresh(this);
        }
    }
}
