/*
 * Renders the attendee directory list. The JSON-backed parent adapter fills in the name, title and
 * organization text, while this class adds a row kind for search status messages that cannot be
 * clicked and loads avatars from the Attendee model. Integer items become message rows with their
 * own view type. Other rows use the parent's view recycling and then have one of two name views
 * shown. Avatar loading moves from the parent's JSON thumbnail hook to loadView, which reads the
 * Attendee at the same position.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import org.json.JSONObject;

public class AttendeeListAdapter extends JSONListAdapter {

    /**
     * Keys and view ids are paired by index, so the display name is bound twice: once into the
     * top-aligned name view and once into the centered one. alignNameWithAvatar later hides one of
     * them.
     */
    private static String[] VALUES = new String[] {"ordered_display_name", "ordered_display_name", "job_title", "organization_name"};
    private static int[] IDS = new int[] {R.id.cc_my_contact_contact_name, R.id.cc_my_contact_contact_name_centered, R.id.cc_my_contact_title, R.id.cc_my_contact_organization};

    private ILoadableHandler listBitmapHandler;
    private int searchViewModeMessageViewType;

    public AttendeeListAdapter(Activity activity, ILoadableHandler listBitmapHandler) {
        super(activity, null, R.layout.list_item_attendee_list, VALUES, IDS);
        this.listBitmapHandler = listBitmapHandler;
        // The message type takes the first index past the parent's types. If the parent reports 1
        // type, message rows get type 1 and getViewTypeCount returns 2, which keeps every type
        // below the count as ListView requires.
        this.searchViewModeMessageViewType = super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        if (item instanceof Integer) {
            return searchViewModeMessageViewType;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes ListView check isEnabled row by row, which is how the Integer
        // message rows are kept from being clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Object item = getItem(position);

        return !(item instanceof Integer) && super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View returnView;
        Object item = getItem(position);

        // Integer items are status messages: 0 maps to the too-many-results text, and 1 and 2 map
        // to the two still-syncing texts. The message row is inflated fresh each time and
        // convertView is not reused.
        if (item instanceof Integer) {
            int placeHolderStringRes = 0;
            switch ((Integer) item) {
                case 0:
                    placeHolderStringRes = com.pelnenix.bearing.R.string.attendee_directory_exceed_limit_search_result;
                    break;
                case 1:
                    placeHolderStringRes = com.pelnenix.bearing.R.string.attendee_directory_search_result_still_sync;
                    break;
                case 2:
                    placeHolderStringRes = com.pelnenix.bearing.R.string.attendee_directory_no_search_result_still_sync;
                    break;
            }
            // An Integer other than 0, 1 or 2 leaves the resource at 0 and falls through to the
            // parent's normal row rendering.
            if (placeHolderStringRes != 0) {
                returnView = inflater.inflate(R.layout.search_view_limit_exceed_message_view, parent, false);
                TextView textView = (TextView) returnView.findViewById(R.id.text_message);
                textView.setText(placeHolderStringRes);
                return returnView;
            }
        }

        returnView = super.getView(position, convertView, parent);
        if (returnView != null) {
            returnView.setContentDescription(String.valueOf(position));

            alignNameWithAvatar(position, returnView);
        }

        return returnView;
    }

    /**
     * Shows the centered name when the model reports only a name for this position, and the
     * top-aligned name otherwise. A row missing either view is left as laid out.
     */
    private void alignNameWithAvatar(int position, View view) {
        StyledTextView nameView = (StyledTextView) view.findViewById(R.id.cc_my_contact_contact_name);
        if (nameView != null) {
            StyledTextView centeredNameView = (StyledTextView) view.findViewById(R.id.cc_my_contact_contact_name_centered);
            if (centeredNameView != null) {
                AttendeeListModel model = (AttendeeListModel) getModel();
                if (!model.hasNameOnly(position)) {
                    nameView.setVisibility(View.VISIBLE);
                    centeredNameView.setVisibility(View.GONE);
                } else {
                    nameView.setVisibility(View.GONE);
                    centeredNameView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * loadView loads the avatar from the Attendee model instead, so this JSON-based hook stays
     * empty.
     */
    @Override
    protected void loadThumbnail(LoadableImageView loadableImageView, JSONObject jsonObject) {
        // Bypass the implementation in the parent
    }

    @Override
    public void loadView(ViewHolder holder, JSONObject data, int position) {
        super.loadView(holder, data, position);

        AttendeeListModel model = (AttendeeListModel) getModel();
        Attendee attendee = model.getAttendee(position);
        if (holder != null) {
            // The cast depends on bindViewHolder having installed a RoundedLoadableImageView. It
            // also selects the Attendee overload of loadThumbnail rather than the emptied JSON
            // one.
            loadThumbnail(((RoundedLoadableImageView) holder.getImageView()), attendee);
        }
    }

    @Override
    protected ViewHolder bindViewHolder(View view) {
        ViewHolder viewHolder = super.bindViewHolder(view, new RoundedViewHolder());
        viewHolder.setImageView(((RoundedLoadableImageView) view.findViewById(R.id.list_item_async_image)));

        viewHolder.getImageView().setBitmapHandler(listBitmapHandler);
        return viewHolder;
    }

    protected void loadThumbnail(RoundedLoadableImageView roundedLoadableImageView, Attendee attendee) {
        if (attendee == null || roundedLoadableImageView == null)
            return;

        ILoadable icon = attendee.getIcon();

        // INVISIBLE rather than GONE keeps the avatar's space, so text stays aligned in rows
        // without an icon. A null icon is still passed to setLoadable and load below.
        if (icon != null) {
            roundedLoadableImageView.setVisibility(View.VISIBLE);
        } else {
            roundedLoadableImageView.setVisibility(View.INVISIBLE);
        }

        roundedLoadableImageView.setLoadable(icon);
        roundedLoadableImageView.load(icon);
    }
}
