/*
 * Turns each JSONObject item of the model into one row of layoutId. getView reuses a recycled view
 * only when its tag is a ViewHolder; otherwise it inflates one and lets bindViewHolder collect the
 * TextViews found under ids. loadView then copies the values[i] fields into those views and hands
 * icon_url to the holder's LoadableImageView. Subclasses hook in by overriding bindViewHolder,
 * optionally passing their own ViewHolder subtype to the two-argument form, or loadThumbnail.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Rows of JSONObjects: each row is the given layout, and the value of values[i] goes into the
 * TextView with the id ids[i]. A row's image view (set by subclasses in bindViewHolder) shows the
 * row's "icon_url".
 */
public class JSONListAdapter extends ADataSourceAdapter {
    protected LayoutInflater inflater;

    private final int layoutId;
    private final String[] values;
    private final int[] ids;

    public JSONListAdapter(Activity activity, Model<?> model, int layoutId, String[] values, int[] ids) {
        this.inflater = LayoutInflater.from(activity);
        this.layoutId = layoutId;
        this.values = values;
        this.ids = ids;
        // setModel comes last, after the fields it may need for rows are set, and registers the
        // adapter's listener on the model.
        setModel(model);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A convert view whose tag is not a ViewHolder cannot be reused, so a fresh row is
        // inflated instead.
        ViewHolder holder = view != null && view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
        if (holder == null) {
            view = inflater.inflate(layoutId, parent, false);
            holder = bindViewHolder(view);
            view.setTag(holder);
        }

        Object item = getItem(position);
        // Only JSONObject items are bound; for any other item loadView is not called.
        if (item instanceof JSONObject) {
            loadView(holder, (JSONObject) item, position);
        }
        return view;
    }

    protected ViewHolder bindViewHolder(View view) {
        return bindViewHolder(view, new ViewHolder());
    }

    /**
     * Ids whose view is missing or is not a TextView are not stored, so loadView skips them; the
     * image view is not set here.
     */
    protected ViewHolder bindViewHolder(View view, ViewHolder holder) {
        for (int id : ids) {
            View child = view.findViewById(id);
            if (child instanceof TextView) {
                holder.putTextView(id, (TextView) child);
            }
        }
        return holder;
    }

    public void loadView(ViewHolder holder, JSONObject data, int position) {
        if (holder == null || data == null) {
            return;
        }
        // Binds up to the shorter array: values {"name","room"} with ids {a,b,c} fills a and b and
        // leaves c untouched.
        for (int i = 0; i < values.length && i < ids.length; i++) {
            TextView textView = holder.getTextView(ids[i]);
            if (textView != null) {
                // isNull is true for a missing key and for JSON null alike, so both show as empty
                // text instead of the string "null".
                textView.setText(data.isNull(values[i]) ? "" : data.optString(values[i]));
            }
        }
        loadThumbnail(holder.getImageView(), data);
    }

    protected void loadThumbnail(LoadableImageView loadableImageView, JSONObject jsonObject) {
        if (loadableImageView == null || jsonObject == null) {
            return;
        }
        String url = jsonObject.isNull("icon_url") ? null : jsonObject.optString("icon_url");
        // An empty or missing icon_url passes null to load instead of a loadable.
        ILoadable loadable = TextUtils.isEmpty(url) ? null
                : new ListLoadable(null, url, DBContext.DBContextType.EVENT, true);
        loadableImageView.load(loadable);
    }

    public static class ViewHolder {
        /**
         * Keyed by view id, the same ids passed to the constructor.
         */
        private final SparseArray<TextView> textViews = new SparseArray<TextView>();
        private LoadableImageView imageView;

        public LoadableImageView getImageView() {
            return imageView;
        }

        public void setImageView(LoadableImageView imageView) {
            this.imageView = imageView;
        }

        public TextView getTextView(int id) {
            return textViews.get(id);
        }

        public void putTextView(int id, TextView textView) {
            textViews.put(id, textView);
        }
    }

    public static class RoundedViewHolder extends ViewHolder {
    }
}
