package com.pelnenix.bearing.client.global.controller.list;

import android.app.Activity;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps an adapter and adds a loading row at the end while the wrapped adapter, when it is a
 * {@link DataSource}, has more rows to load. Showing the loading row asks it to load them; the
 * row goes once nothing more is to come.
 */
public class EndlessDataSourceAdapter extends BaseAdapter {
    public interface DataSource {
        boolean hasMore();

        /** Runs done when finished, loaded or not. */
        void loadMore(Activity activity, Runnable done);
    }

    private final Activity activity;
    private final ListAdapter adapter;
    private final int loadingLayoutId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean loading;

    public EndlessDataSourceAdapter(Activity activity, ListAdapter adapter, int loadingLayoutId) {
        this.activity = activity;
        this.adapter = adapter;
        this.loadingLayoutId = loadingLayoutId;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    private boolean hasLoadingRow() {
        return adapter instanceof DataSource && ((DataSource) adapter).hasMore();
    }

    private boolean isLoadingRow(int position) {
        return position == adapter.getCount() && hasLoadingRow();
    }

    @Override
    public int getCount() {
        return adapter.getCount() + (hasLoadingRow() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isLoadingRow(position) ? null : adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row takes the type after the wrapped adapter's types.
        return isLoadingRow(position) ? adapter.getViewTypeCount() : adapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isLoadingRow(position) && adapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isLoadingRow(position)) {
            return adapter.getView(position, convertView, parent);
        }
        loadMore();
        return convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(loadingLayoutId, parent, false);
    }

    private void loadMore() {
        if (loading) {
            return;
        }
        loading = true;
        ((DataSource) adapter).loadMore(activity, new Runnable() {
            @Override
            public void run() {
                // Posted, so the list never changes while it is laying out its rows.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loading = false;
                        notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
