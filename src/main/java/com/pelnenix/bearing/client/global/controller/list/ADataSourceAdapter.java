/*
 * Holds one Model at a time and registers a single shared listener on it that calls
 * notifyDataSetChanged. Counts and items are read straight from the model, and subclasses supply
 * getView.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * An adapter whose rows are the items of a {@link Model}; it refreshes whenever the model changes.
 */
public abstract class ADataSourceAdapter extends BaseAdapter {

    private Model<?> model;

    private final Model.Listener modelListener = new Model.Listener() {
        @Override
        public void onModelChanged() {
            notifyDataSetChanged();
        }
    };

    public void setModel(Model<?> model) {
        // The listener is detached only while it is still this adapter's, so a listener someone
        // else set on the old model is left alone.
        if (this.model != null && this.model.getListener() == modelListener) {
            this.model.setListener(null);
        }
        this.model = model;
        if (model != null) {
            model.setListener(modelListener);
        }
        notifyDataSetChanged();
    }

    public Model<?> getModel() {
        return model;
    }

    @Override
    public int getCount() {
        return model == null ? 0 : model.size();
    }

    @Override
    public Object getItem(int position) {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
