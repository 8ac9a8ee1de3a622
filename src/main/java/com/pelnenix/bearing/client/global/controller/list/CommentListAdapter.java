/*
 * Keeps the comments in one list that addComments and a single background fetch both feed.
 * EndlessDataSourceAdapter calls loadMore while hasMore is true; loadMore strips the query from
 * the url and fetches and parses the JSON on the thread pool. Back on the main thread it merges
 * the result ahead of any comments added meanwhile, marks the load done and refreshes. getView
 * binds each comment into a recycled ViewHolder row and loads the avatar with Glide.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.model.Comment;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The comments of one feed item, in the server's order, then the ones added here. Its one load
 * (through {@link EndlessDataSourceAdapter}) reads the comments from the url in the activity's
 * "comment_create_url" extra.
 */
public class CommentListAdapter extends BaseAdapter implements EndlessDataSourceAdapter.DataSource {
    private static final String TAG = CommentListAdapter.class.getSimpleName();

    private final List<Comment> comments = new ArrayList<Comment>();
    /**
     * Set once the one load ends, whether or not anything was fetched, so hasMore turns false and
     * the loading row goes away for good.
     */
    private boolean loaded;

    /** The caller refreshes the list. */
    public void addComments(List<Comment> newComments) {
        if (newComments != null) {
            comments.addAll(newComments);
        }
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        // Position must be below getCount, since the list is indexed directly.
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            // A new row is inflated and its views are looked up once, then cached in the tag for
            // reuse.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_comment, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.comment_profile_name);
            holder.avatar = (ImageView) view.findViewById(R.id.comment_profile_avatar);
            holder.body = (TextView) view.findViewById(R.id.comment_body);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Comment comment = comments.get(position);
        holder.name.setText(comment.getProfileName());
        holder.body.setText(comment.getBody());
        // An IllegalArgumentException from Glide is logged rather than thrown; name and body are
        // already set by then.
        try {
            Glide.with(parent.getContext())
                    .load(comment.getProfileAvatarUrl())
                    .placeholder(com.pelnenix.bearing.R.drawable.pre_load)
                    .into(holder.avatar);
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "getView", e.getMessage());
        }
        return view;
    }

    /* DataSource: all comments come in one load. */

    @Override
    public boolean hasMore() {
        return !loaded;
    }

    @Override
    public void loadMore(Activity activity, final Runnable done) {
        String url = activity != null && activity.getIntent() != null
                ? activity.getIntent().getStringExtra("comment_create_url") : null;
        if (TextUtils.isEmpty(url)) {
            // With no url the load counts as done at once, and done runs on the calling thread
            // before loadMore returns.
            loaded = true;
            done.run();
            return;
        }
        // The create url carries the access token; listing needs none.
        final String listUrl = Uri.parse(url).buildUpon().clearQuery().build().toString();

        new AsyncTask<Void, Void, List<Comment>>() {
            @Override
            protected List<Comment> doInBackground(Void... params) {
                return fetchComments(listUrl);
            }

            @Override
            protected void onPostExecute(List<Comment> fetched) {
                if (fetched != null) {
                    mergeLoaded(fetched);
                }
                // Set even when fetched is null, so a failed fetch ends the list with whatever
                // comments it already holds.
                loaded = true;
                notifyDataSetChanged();
                done.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The loaded comments come first; comments added meanwhile follow unless the load has them.
     */
    private void mergeLoaded(List<Comment> fetched) {
        // Example: held [x(oid "b"), y(oid null)] and fetched [a, b] give [a, b, y]. x is dropped
        // because the load has oid "b", and comments with no oid are always kept.
        Set<String> fetchedOids = new HashSet<String>();
        for (Comment comment : fetched) {
            fetchedOids.add(comment.getOid());
        }
        List<Comment> merged = new ArrayList<Comment>(fetched);
        for (Comment comment : comments) {
            if (comment.getOid() == null || !fetchedOids.contains(comment.getOid())) {
                merged.add(comment);
            }
        }
        comments.clear();
        comments.addAll(merged);
    }

    /**
     * GET url, answered with {"data":[...]}; each element is wrapped as {"data": element} for
     * Comment(JSONObject). Returns null when the comments could not be read.
     */
    private static List<Comment> fetchComments(String url) {
        JSONObject answer = CompassHttpResult.getJSON(url);
        if (answer == null) {
            // A null answer is passed on as null, which onPostExecute treats as a failed load.
            return null;
        }
        try {
            JSONArray data = answer.optJSONArray("data");
            List<Comment> fetched = new ArrayList<Comment>();
            // A missing or non-array "data" yields an empty list, not null, and elements that are
            // not objects are skipped.
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject element = data.optJSONObject(i);
                if (element != null) {
                    fetched.add(new Comment(new JSONObject().put("data", element)));
                }
            }
            return fetched;
        } catch (JSONException e) {
            CCLogger.error(TAG, "fetchComments", "Unable to parse the comments", e);
            return null;
        }
    }

    /**
     * Caches the three child views of a row, stored in the row's tag by getView.
     */
    static class ViewHolder {
        TextView name;
        ImageView avatar;
        TextView body;
    }
}
