/*
 * Feeds a list view with social feed items, where position 0 is a padding header, position 1 is an
 * empty-state row and model item n sits at list position n + 2. getView picks a row type, inflates
 * a layout and caches a ViewHolder whose listeners are attached once, then loadView fills it and
 * branches to loadSocialWallView for external posts or loadEventPostView for event posts with
 * likes, comments and a session label. Bound views store their model index in a tag or position,
 * which the like, comment and navigation listeners read back to find the item.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.detail.SyncableAction;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.gallery.FullScreenImageLoader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.FlatRectangularLoadableImageView;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledCustomToggleButton;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;

public class SocialWallAdapter extends ADataSourceAdapter {

    /**
     * Log tag used when an image load into a row fails.
     */
    static final String TAG = SocialWallAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SMART_CONTENT;

    /**
     * A weak reference does not keep the context from being garbage collected, so getContext can
     * return null once the context is gone, and callers check for that.
     */
    private WeakReference<Context> contextRef;
    /**
     * Passed to each avatar view in bindViewHolder, so it must be set through setBitmapHandler
     * before rows are inflated for those avatars to receive it.
     */
    private ILoadableHandler handler;
    /**
     * Created on the first call to getSharedNavigationClickListener and then reused by every row.
     */
    private View.OnClickListener sharedNavigationClickListener;

    /**
     * setModel runs first so the model is in place before any row is requested; the context is
     * then held only weakly.
     */
    public SocialWallAdapter(Model<List<FeedItem>> model, Context context) {
        setModel(model);
        setContext(context);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows 0 and 1 are the padding header and the empty-state row, so only feed rows respond
        // to selection.
        return position != 0 && position != 1; // buffer is 0 and empty is 1 , disabled.
    }

    @Override
    public int getItemViewType(int position) {
        // Feed rows start as DEFAULT_ITEM and become IMAGE_ITEM only when their object reports an
        // image; for example position 3 reads model item 1, and a null object keeps the default
        // type.
        int type = RowType.DEFAULT_ITEM.ordinal();
        switch (position) {
            case 0:
                type = RowType.PADDING_ITEM.ordinal();
                break;
            case 1:
                type =  RowType.EMPTY_ITEM.ordinal();
                break;
            default:
                // The two leading rows are not in the model, so the list position is shifted back
                // by 2 to reach the model index.
                FeedItem item = (FeedItem) getItem(position - 2);
                FeedItem.FeedItemObject object = item.getObject();
                if (object != null && object.imageExist()) {
                    type = RowType.IMAGE_ITEM.ordinal();
                }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Returns 4, one per RowType, which matches the ordinals getItemViewType hands out so the
        // list only recycles views into rows of the same type.
        return RowType.values().length;
    }

    @Override
    public int getCount() {
        // A model of 3 items yields 5 rows: padding, empty state, then items 0 to 2 at positions 2
        // to 4.
        return super.getCount() + 2; //place a buffer on the first 2 elements of the list
    }


    /**
     * Builds a row in two phases: on a fresh inflation the special rows return at once, while feed
     * rows get a new ViewHolder stored as the view's tag; afterwards feed rows are filled by
     * loadView. A recycled view reuses its tag, so a padding view comes back with a null holder
     * and is returned unchanged. If the parent has no context, null is returned.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        Context context = parent.getContext();
        if(context != null) {
               // The ordinal is mapped back to the enum so the switches below can work on named
               // row types.
               RowType drawType = RowType.typeFromOrdinal(getItemViewType(position));
               ViewHolder holder;

               if (convertView == null) {

                   LayoutInflater inflater = LayoutInflater.from(context);

                   switch (drawType) { // check for special rows in inflation
                       case PADDING_ITEM:
                           // The padding row carries no holder or tag; when it is recycled later,
                           // the PADDING_ITEM case below just hands it back.
                           return inflater.inflate(R.layout.list_header_padding, parent, false);
                       case EMPTY_ITEM:
                           // The empty row is built fresh here and, in the case below, again on
                           // every later call, ignoring convertView, so its text always follows
                           // the current model state and sharing setting.
                           return inflateEmptyView(parent);
                       case IMAGE_ITEM:
                           convertView = inflater.inflate(R.layout.list_item_activity_feed_image_post, parent, false);
                           break;
                       case DEFAULT_ITEM:
                       default:
                           convertView = inflater.inflate(R.layout.list_item_activity_feed_post, parent, false);
                   }

                   if(convertView == null){
                       return view;
                   }

                   holder = new ViewHolder();

                   // Listeners are attached only here, at inflation; the position passed in is
                   // used just for transition names, so a recycled row keeps the names of the
                   // position it was first built for.
                   bindViewHolder(holder, convertView, position);
                   convertView.setTag(holder);

               } else {
                   holder = (ViewHolder) convertView.getTag();
               }

               switch (drawType) {
                   case PADDING_ITEM:
                       view = convertView;
                       break;
                   case EMPTY_ITEM:
                       view = inflateEmptyView(parent);
                       break;
                   default:
                       // loadView works with model indexes, so the two leading rows are subtracted
                       // here.
                       loadView(position - 2, holder, drawType);
                       view =  convertView;
                       break;
               }
           }

        return view;
    }

    /**
     * Returns a message row only when the model is empty; otherwise it returns the row_null layout
     * so that position 1 still has a view. It returns null when the parent or its context is
     * missing, or when inflation yields nothing.
     */
    private View inflateEmptyView(ViewGroup parent) {

        View emptyRow = null;
        // an empty model shows a message row, otherwise the row stays blank
        if (parent != null && parent.getContext() != null) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            if (getModel().isEmpty()) {
                emptyRow = inflater.inflate(R.layout.one_message_empty_list_view, parent, false);
                if(emptyRow == null){
                    return null;
                }
                TextView emptyText = (TextView) emptyRow.findViewById(R.id.empty_view_text);
                if (emptyText != null) {
                    // The sharing-disabled message takes priority; otherwise a FILTERED model gets
                    // the "my compass" message and any other type gets the all-activity message.
                    if (SocialSharingHandler.isSharingDisabled()) {
                        emptyText.setText(com.pelnenix.bearing.R.string.social_sharing_not_enabled);
                    } else if (((SocialWallModel) getModel()).getModelType() == SocialWallModel.Type.FILTERED) {
                        emptyText.setText(com.pelnenix.bearing.R.string.event_compass_my_compass_no_posts);
                    } else {
                        emptyText.setText(com.pelnenix.bearing.R.string.event_compass_all_activity_no_posts);
                    }

                }
            } else {
                emptyRow = inflater.inflate(R.layout.row_null, parent, false);
            }
        }

        return emptyRow;
    }

    /**
     * Returns null when the model is not a SocialWallModel, so callers get no type rather than a
     * cast failure.
     */
    private SocialWallModel.Type getModelType() {
        SocialWallModel.Type modelType = null;
        if (getModel() instanceof SocialWallModel) {
            modelType = ((SocialWallModel) getModel()).getModelType();
        }
        return modelType;
    }

    /**
     * The table name derived from the model type is handed to the comment screen as an intent
     * extra.
     */
    private String getFeedItemTableName() {
        return FeedItem.tableNameForType(getModelType());
    }

    /**
     * Looks up every child view once per inflated row. The photo views are null-checked because
     * they may not be present in both layouts, while the avatar, name, elapsed time, like and
     * comment views are used without checks and so must exist in both layouts.
     */
    private void bindViewHolder(ViewHolder holder, View convertView, int position) {

        holder.takenAtSession = (TextView)convertView.findViewById(R.id.cc_social_feed_taken_at_session);

        holder.photoFrameLayout = (FrameLayout)convertView.findViewById(R.id.cc_social_feed_photo_framelayout);
        holder.postedPhoto = (FlatRectangularLoadableImageView)convertView.findViewById(R.id.cc_social_feed_photo);

        if (holder.postedPhoto != null) {
            // The photo and the attendee views share one navigation listener, which tells them
            // apart by view id in onClickAction.
            holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());
        }

        holder.photoType = (ImageView)convertView.findViewById(R.id.cc_social_feed_photo_type);
        holder.attendeeThumbnail = (RoundedLoadableImageView)convertView.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());
        holder.attendeeThumbnail.setBitmapHandler(getBitmapHandler());
        holder.postType = (ImageView)convertView.findViewById(R.id.cc_social_feed_post_type);
        holder.attendeeName = (TextView)convertView.findViewById(R.id.cc_social_feed_attendee_name);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());
        holder.timeElapsed = (TextView)convertView.findViewById(R.id.cc_social_feed_time_elapsed);
        holder.feedCaption = (TextView)convertView.findViewById(R.id.cc_social_feed_caption);
        holder.sharedFromSession = (TextView)convertView.findViewById(R.id.cc_social_feed_shared_from_session);

        holder.likeButton = (StyledCustomToggleButton)convertView.findViewById(R.id.cc_social_feed_like_button);
        // The like listener is a single field shared by all rows; it finds its item through the
        // index stored in the button's tag.
        holder.likeButton.setOnClickListener(sharedLikeClickListener);

        holder.commentButton = (Button)convertView.findViewById(R.id.cc_social_feed_comment_button);
        // A new comment listener is created for each inflated row; it reads the item index from
        // the button's tag when clicked.
        holder.commentButton.setOnClickListener(getCommentClickListener(holder));

        // setTransitionName exists only from API 21, so older devices skip this step.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // unique transition names per row for the attendee name, avatar and elapsed time
            holder.attendeeName.setTransitionName("attendee_name_transition"+position);
            holder.attendeeThumbnail.setTransitionName("attendee_avatar_transition"+position);
            holder.timeElapsed.setTransitionName("attendee_elapsed_time_transition"+position);
        }
    }

    /**
     * Fills a holder for the model item at the given index, which is already past the two leading
     * rows. The common fields (avatar, name, caption, tags, elapsed time) are set here, and the
     * type-specific branches set visibility and listeners. Nothing happens when the holder is null
     * or the item is not a FeedItem.
     */
    private void loadView(int position, ViewHolder holder, RowType type) {
        if (holder != null) {

            Object object =  getItem(position);

            if (object instanceof  FeedItem) {

                FeedItem item = (FeedItem)object;

                FeedItem.Actor actor = item.getActor();

                if (actor != null) {
                    // Avatars go through the sized loadable so they are shown at the standard icon
                    // size with the pre_load placeholder.
                    holder.attendeeThumbnail.load(getAvatarPhotoLoadable(actor.getRemoteImage()));
                    holder.attendeeName.setText(actor.getDisplayName());
                }

                FeedItem.FeedItemObject feedObject = item.getObject();
                if (feedObject != null) {

                    String content = feedObject.getContent();
                    // An empty or null caption hides the caption view instead of leaving a blank
                    // gap or stale text from a recycled row.
                    if (TextUtils.isEmpty(content)) {
                        holder.feedCaption.setVisibility(View.GONE);
                    } else {
                        holder.feedCaption.setText(content);
                        holder.feedCaption.setVisibility(View.VISIBLE);
                    }
                }

                if (item.isSocialWallItem()) {
                    //SocialWall Tweet, content
                    loadSocialWallView(holder, item, type);
                } else if (item.isEventPostItem()) {
                    //EventPost content
                    loadEventPostView(holder, item, type);
                }

                if (holder.attendeeName != null) {
                    // Tags hold the model index, not the list position; the navigation, like and
                    // comment listeners read it back with getItem.
                    holder.attendeeName.setTag(position);
                }

                if (holder.postedPhoto != null) {
                    // The photo view keeps its index through setPosition because onClickAction
                    // reads getPosition from that view type instead of its tag.
                    holder.postedPhoto.setPosition(position);
                }

                if (holder.likeButton != null) {
                    holder.likeButton.setTag(position);
                }

                if (holder.commentButton != null) {
                    holder.commentButton.setTag(position);
                }

                // show publish time or elapsed time
                holder.timeElapsed.setText(DateUtility.getElapsedTimeInSmartFormat(item.getPublished()));
            }

        }
    }

    /**
     * Shows an external post: likes and comments are hidden, and the name and avatar lose their
     * listeners and are disabled. loadEventPostView restores all of these, which matters because
     * one recycled holder can serve both kinds of item.
     */
    private void loadSocialWallView(ViewHolder holder, FeedItem item, RowType type) {

        holder.likeButton.setVisibility(View.GONE);
        holder.commentButton.setVisibility(View.GONE);
        holder.attendeeName.setOnClickListener(null);
        holder.attendeeThumbnail.setOnClickListener(null);

        // social wall items don't navigate to an attendee
        holder.attendeeName.setEnabled(false);
        holder.attendeeThumbnail.setEnabled(false);

        FeedItem.FeedItemObject feedObject = item.getObject();

        if (feedObject != null) {

            Resources res = ApplicationDelegate.getContext().getResources();

            switch(type) {
                case IMAGE_ITEM:

                    // Image posts from external sources show neither the "taken at" label nor the
                    // small post-type icon; the source badge sits on the photo instead.
                    holder.takenAtSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.GONE);

                    try {

                        // A load that throws IllegalArgumentException is logged, and the row keeps
                        // whatever image the view last had.
                        Glide.with(getContext())
                                .load(feedObject.getRemoteImage())
                                .centerCrop()
                                .placeholder(com.pelnenix.bearing.R.drawable.pre_load)
                                .crossFade()
                                .into(holder.postedPhoto);

                    } catch (IllegalArgumentException e) {
                        CCLogger.warn(TAG, "loadSocialWallView: " + e.getMessage());
                    }

                    // External photos are not clickable, which undoes the navigation listener
                    // attached in bindViewHolder and in loadEventPostView.
                    holder.postedPhoto.setOnClickListener(null);
                    holder.postedPhoto.setClickable(false);
                    holder.photoFrameLayout.setVisibility(View.VISIBLE);
                    holder.photoType.setVisibility(View.VISIBLE);

                    // Picks the source badge for Twitter, Instagram or Flickr; any other object
                    // type hides the badge.
                    if(FeedItem.ObjectType.TWEET == feedObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if(FeedItem.ObjectType.INSTAGRAM == feedObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if(FeedItem.ObjectType.FLICKR == feedObject.getObjectType()) {
                        holder.photoType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.photoType.setVisibility(View.GONE);
                    }

                    Drawable photoTypeDrawable = holder.photoType.getDrawable();
                    if (photoTypeDrawable != null) {
                        // Multiplying by white leaves the icon's colors unchanged while replacing
                        // any filter set on that drawable before.
                        photoTypeDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                    }
                    break;

                case DEFAULT_ITEM:
                default:
                    // Text-only external posts show the source icon next to the name instead of a
                    // photo badge.
                    holder.sharedFromSession.setVisibility(View.GONE);
                    holder.postType.setVisibility(View.VISIBLE);

                    // The same tint is applied to whichever source icon is chosen, not only the
                    // Twitter one.
                    int color = res.getColor(R.color.cc_social_wall_twitter_icon);

                    if(FeedItem.ObjectType.TWEET == feedObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.twitter);
                    } else if(FeedItem.ObjectType.INSTAGRAM == feedObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.instagram);
                    } else if(FeedItem.ObjectType.FLICKR == feedObject.getObjectType()) {
                        holder.postType.setImageResource(com.pelnenix.bearing.R.drawable.flickr);
                    } else {
                        holder.postType.setVisibility(View.GONE);
                    }

                    Drawable postTypeDrawable = holder.postType.getDrawable();
                    if (postTypeDrawable != null) {
                        // MULTIPLY tints the icon's opaque pixels with the color, and a hidden
                        // icon with no drawable is skipped.
                        postTypeDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                    }
                    break;
            }

        }
    }

    /**
     * Shows a post made inside the event. It re-enables attendee navigation, then, only when both
     * the object and the target are present, sets the like and comment buttons and the session
     * label. The label's event name comes from the model when it knows the item, otherwise from
     * the active event, otherwise from the model again.
     */
    private void loadEventPostView(ViewHolder holder, FeedItem item, RowType type) {

        holder.postType.setVisibility(View.GONE);
        holder.attendeeName.setEnabled(true);
        holder.attendeeThumbnail.setEnabled(true);
        holder.attendeeName.setOnClickListener(getSharedNavigationClickListener());
        holder.attendeeThumbnail.setOnClickListener(getSharedNavigationClickListener());

        FeedItem.FeedItemObject feedObject = item.getObject();
        FeedItem.Target target = item.getTarget();
        if (feedObject != null && target != null) {

            // Only offer likes when the item provides a likes url
            if (TextUtils.isEmpty(feedObject.getLikesUrl())){
                // Without a likes URL there is nothing for the like listener to send a request to.
                holder.likeButton.setVisibility(View.GONE);
            } else {
                holder.likeButton.setVisibility(View.VISIBLE);
                loadLikeButton(holder.likeButton, item);
            }

            // Check if comments feature is enabled and hide or show the comment button accordingly
            holder.commentButton.setVisibility(View.GONE);
            // When the feature is off, the button stays hidden from the line above.
            if (ApplicationSettings.isFeatureEnabled("activity_feed_comments")) {
                if (item.isCommentable()) {
                    holder.commentButton.setVisibility(View.VISIBLE);
                    int commentCount = feedObject.getCommentsTotalCount();
                    // The plural string receives the count from the server, including zero.
                    updateCommentCount(holder.commentButton, commentCount);
                } else {
                    holder.commentButton.setVisibility(View.GONE);
                }
            }

            Resources res =ApplicationDelegate.getContext().getResources();

            String imageSessionText;
            String feedItemEventName;

            SocialWallModel socialWallModel = (SocialWallModel)getModel();

            // The model's own entity name wins; the active event is used only for items the model
            // does not hold, and when there is no active event the model is asked anyway.
            if (socialWallModel.feedItemExists(item)) {
                feedItemEventName = socialWallModel.getEntityName(item);
            } else {
                Event ev = ActiveEventHelper.getActiveEvent(getContext());

                if (ev != null) {
                    feedItemEventName = ev.getName();
                } else {
                    feedItemEventName = socialWallModel.getEntityName(item);
                }
            }

            switch(type) {
                case IMAGE_ITEM:
                    holder.photoType.setVisibility(View.GONE);
                    imageSessionText = res.getString(com.pelnenix.bearing.R.string.social_feed_taken_at);
                    // Only the prefix is colored: with a prefix of 9 characters, characters 0 to 8
                    // get the subtitle color and the event name keeps the default color.
                    SpannableStringBuilder imageSb = new SpannableStringBuilder(imageSessionText + feedItemEventName);
                    imageSb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.subtitle_override)),
                            0, imageSessionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.takenAtSession.setText(imageSb);
                    holder.takenAtSession.setVisibility(View.VISIBLE);

                    try {

                        Glide.with(getContext())
                                .load(feedObject.getRemoteImage())
                                .centerCrop()
                                .placeholder(com.pelnenix.bearing.R.drawable.pre_load)
                                .crossFade()
                                .into(holder.postedPhoto);

                    } catch (IllegalArgumentException e) {
                        CCLogger.warn(TAG, "loadEventPostView: " + e.getMessage());
                    }

                    // Event photos are clickable again, and onClickAction sends them to
                    // navigateToPhoto because of their view id.
                    holder.postedPhoto.setOnClickListener(getSharedNavigationClickListener());
                    holder.sharedFromSession.setVisibility(View.GONE);
                    break;

                case DEFAULT_ITEM:
                default:
                    imageSessionText = res.getString(com.pelnenix.bearing.R.string.social_feed_shared_from);
                    // Text posts use the "shared from" prefix, colored the same way as the image
                    // label.
                    SpannableStringBuilder sb = new SpannableStringBuilder(imageSessionText + feedItemEventName);
                    sb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.subtitle_override)),
                            0, imageSessionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.sharedFromSession.setText(sb);
                    holder.sharedFromSession.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because rows 0 and 1 are never enabled, which isEnabled reports per
        // position.
        return false;
    }

    /**
     * Draws the current like state, then attaches the shared like listener again.
     */
    private void loadLikeButton(StyledCustomToggleButton likeButton, FeedItem item) {

        updateLikeButton(likeButton, item);
        likeButton.setOnClickListener(sharedLikeClickListener);

    }

    /**
     * Redraws a like button from the item's current count and like flag; setBackground needs API
     * 16, hence the annotation. The like listener calls it again after toggling, so the button
     * reflects the local change at once.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void updateLikeButton(StyledCustomToggleButton likeButton, FeedItem item) {

        FeedItem.FeedItemObject feedObject = item.getObject();

        int likeCount = feedObject.getLikesTotalCount();
        updateLikeCount(likeButton, likeCount);
        likeButton.setBackground(getContext().getResources()
                .getDrawable(com.pelnenix.bearing.R.drawable.event_post_like_button_shape));

        // The heart icon and the checked state are set together so that the toggle's state matches
        // the heart shown.
        if (feedObject.getLikesIncludesYou()){
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.heart_active, 0, 0, 0);
            likeButton.setCheckedState(true);
        } else {
            likeButton.setCompoundDrawablesWithIntrinsicBounds(com.pelnenix.bearing.R.drawable.heart_inactive, 0, 0, 0);
            likeButton.setCheckedState(false);
        }

    }

    /**
     * A count of zero or less shows the plain "like" label; a count of 3 uses the plural string
     * with 3 filled in.
     */
    private void updateLikeCount(StyledCustomToggleButton likeButton, int likeCount) {
        String likeButtonText;
        if (likeCount <= 0){
            likeButtonText = getContext().getResources().getString(com.pelnenix.bearing.R.string.event_post_like);
        } else {
            likeButtonText = getContext().getResources()
                    .getQuantityString(R.plurals.event_post_like_count, likeCount, likeCount);
        }

        likeButton.setText(likeButtonText);
    }

    /**
     * Unlike the like label, the comment label always uses the plural string, so zero comments
     * gets the plural's zero form.
     */
    private void updateCommentCount(Button commentButton, int commentCount) {
        String commentButtonText = getContext().getResources()
                .getQuantityString(R.plurals.event_post_comment_count, commentCount, commentCount);
        commentButton.setText(commentButtonText);
    }

    /**
     * Handles like taps. A signed-out user in a FragmentActivity is sent to the access handler;
     * otherwise the item is looked up from the button's tag, a request is sent to add or remove
     * the like, and the item's count and flag are changed right away. A background task then
     * redraws the button on the main thread.
     */
    public final View.OnClickListener sharedLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The access handler is found by the fragment tag "access_handler", so the hosting
            // activity must have added it. A signed-out user in any other kind of context falls
            // through to the like request.
            if(!AuthenticationHelper.isAuthenticated() && v.getContext() instanceof FragmentActivity){
                AccessHandler accessHandler = (AccessHandler)((FragmentActivity)v.getContext())
                        .getSupportFragmentManager().findFragmentByTag("access_handler");
                accessHandler.handleAccess(SyncableAction.LIKE, null, null, null);
            } else {

                Object tag = v.getTag();

                final StyledCustomToggleButton likeButton = (StyledCustomToggleButton)v;
                // The tag is the model index set in loadView; a missing item ends the tap.
                final FeedItem item = (FeedItem)getItem((Integer)tag);
                if (item == null) { return; }

                final FeedItem.FeedItemObject feedObject = item.getObject();
                final SocialWallModel.Type modelType = ((SocialWallModel)(getModel())).getModelType();

                final QueuedShareItem queueItem;
                final String likesUrl;

                // The queue item is built before any request, with the same URL, item oid and
                // table as the request, so that the error callback can hand it to the sync queue
                // for a later retry.
                if (feedObject != null) {
                    if (feedObject.getLikesIncludesYou()) {
                        likesUrl = feedObject.getLikesUrl();
                        queueItem = new QueuedShareItem(QueuedShareItem.Method.DELETE,
                                likesUrl, item.getOid(), FeedItem.tableNameForType(modelType));
                    } else {
                        likesUrl = feedObject.getLikesUrl();
                        queueItem = new QueuedShareItem(QueuedShareItem.Method.POST,
                                likesUrl, item.getOid(), FeedItem.tableNameForType(modelType));
                    }

                    HttpClientResultCallback delegate = new HttpClientResultCallback() {
                        @Override
                        public void didStartRequest() {
                        }

                        @Override
                        public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                            if (result instanceof String) {
                                AsyncTask<Object, Void, Void> dbTransaction = new AsyncTask<Object, Void, Void>() {
                                    @Override
                                    protected Void doInBackground(Object... params) {
                                        return null;
                                    }
                                };
                                dbTransaction.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                            }

                        }

                        @Override
                        public void didFinishWithError(HubError hubError) {
                            // a feed item that no longer exists is not queued for a retry
                            if (hubError == null || HubError.HubErrorCode.ITEM_NOT_FOUND != hubError.getStatusCode()) {
                                // A null error is treated as retryable, so the like is queued as
                                // well.
                                SynchronizationClient.getInstance().enqueueUpsyncItem(queueItem);
                            }
                        }

                    };


                    // Removing a like sends the access token in the query string of a DELETE;
                    // adding one sends it in a JSON body through doCreate. In either case the
                    // local count moves by one at once; for example, 5 likes that include you
                    // become 4.
                    if (feedObject.getLikesIncludesYou()) {
                        CompassHubHandler hubHandler = new CompassHubHandler();
                        StringBuilder sb = new StringBuilder(likesUrl);
                        hubHandler.doDelete(sb.append(String.format("?%s=%s", "access_token",
                                AuthenticationHelper.getLocalAccessToken())).toString(), delegate);
                        item.setLikesCount(feedObject.getLikesTotalCount() - 1);
                    } else {
                        JSONObject dictionary = new JSONObject();
                        try {
                            dictionary.put("access_token", AuthenticationHelper.getLocalAccessToken());
                            CompassHubHandler hubHandler = new CompassHubHandler();
                            hubHandler.doCreate(likesUrl, dictionary, delegate);
                        } catch (JSONException ex) {// do nothing
                        }
                        item.setLikesCount(feedObject.getLikesTotalCount() + 1);
                    }
                    // The flag is flipped without waiting for the server, so the button shows the
                    // new state right away.
                    item.setLikesIncludesYou(!feedObject.getLikesIncludesYou());
                }

                AsyncTask<Void, Void, Void> saveAsyncTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... nothings) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // onPostExecute runs on the main thread, where the button is redrawn from
                        // the item's changed count and flag.
                        updateLikeButton(likeButton, item);
                    }
                };
                saveAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }
    };


    /**
     * Uses the standard icon dimension in pixels, or 48 when no context or resources are
     * available, for both width and height.
     */
    ILoadable getAvatarPhotoLoadable(String photoUrl) {

        int size = 48;
        if(getContext() != null && getContext().getResources() != null) {
            size = getContext().getResources().getDimensionPixelSize(R.dimen.icon_size_standard_with_whitespace);
        }
        return getPhotoLoadable(photoUrl, true, size, size);
    }

    ILoadable getPhotoLoadable(String photoUrl, boolean assetcache, int width, int height) {
        // The list loadable uses the event database context and the given cache flag, and the
        // sized wrapper shows the pre_load drawable until the image is ready.
        ListLoadable loadable = new ListLoadable(null, photoUrl, DBContext.DBContextType.EVENT, assetcache);
        loadable.setIcon(false);
        SizedLoadable sizedLoadable = new SizedLoadable(loadable, new ResLoadable(com.pelnenix.bearing.R.drawable.pre_load), width, height);
        return sizedLoadable;
    }

    /**
     * Must be called before rows are inflated, because bindViewHolder reads the handler only then.
     */
    public void setBitmapHandler(ILoadableHandler aHandler) {
        handler = aHandler;
    }

    ILoadableHandler getBitmapHandler() {
        return handler;
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * Returns null before setContext is called or after the context has been garbage collected.
     */
    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    final public View.OnClickListener getSharedNavigationClickListener() {
                // The same listener object serves every row; it forwards taps to onClickAction
                // only when the view still has a context.
                if (sharedNavigationClickListener == null) {
                    sharedNavigationClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (v.getContext() != null) {
                                onClickAction(v, v.getContext());
                            }
                        }
                    };
            }

        return sharedNavigationClickListener;
    }

    /**
     * @param feedItemOid An oid of a feed item we want to create a comment for.
     * @return Returns a new uri, generated by CompassUriBuilder, that can be used to issue a "create" -- a POST -- action to.
     */
    public Uri getCommentPostUrl(String feedItemOid) {
        // For oid X the built URL appends the path segments X and "comments" to the comment base
        // URL, plus an access_token query parameter with the local token.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED_COMMENT_POST);
        uriBuilder.appendPath(feedItemOid);
        uriBuilder.appendPath("comments");
        uriBuilder.appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());

        return uriBuilder.build();
    }


    /**
     * Opens the comment list for the tapped item. The item comes from the button's tag, and
     * nothing happens when the item or its object is missing or the context is not a
     * FragmentActivity. The screen receives the feed table name, the object's oid and the URL used
     * to post a new comment.
     */
    public View.OnClickListener getCommentClickListener(final ViewHolder holder) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Object tag = v.getTag();
                int position;
                try {
                    position = (Integer) tag;
                } catch (java.lang.NumberFormatException ex) {
                    return;
                }

                // The tag is a model index, as set in loadView.
                FeedItem item = (FeedItem) getItem(position);
                if (item != null) {
                    FeedItem.FeedItemObject feedObject = item.getObject();
                    if (feedObject == null) {
                        return;
                    }

                    if (getContext() instanceof FragmentActivity) {
                        FragmentActivity activity = (FragmentActivity)getContext();

                        CompassUriBuilder uriBuilder = new CompassUriBuilder("nx://commentList");

                        // The extras use the object's oid, not the feed item's oid, for both the
                        // lookup and the comment URL.
                        Intent i = new IntentBuilder().buildBaseActivityIntentFromNxUrl(getContext(), uriBuilder.toString())
                                .putExtra("table_name", getFeedItemTableName())
                                .putExtra("feed_item_oid", feedObject.getOid())
                                .putExtra("comment_create_url", getCommentPostUrl(feedObject.getOid()).toString());

                        if (i != null) {
                            activity.startActivity(i);
                            
                        }

                    }
                }
            }

        };
    }

    /**
     * Finds the tapped item and routes it: the photo view goes to the full-screen image, and any
     * other view goes to the attendee. A photo view's own position overrides its tag, and an index
     * outside zero to getCount minus one does nothing. It always returns false.
     */
    public boolean onClickAction(View view, Context context) {
        Object tag = view.getTag();
        int position = -1;
        if (tag instanceof Integer) {
            position = (Integer)tag;
        }
        if (view instanceof FlatRectangularLoadableImageView) {
            position = ((FlatRectangularLoadableImageView)view).getPosition();
        }


        if (position >= 0 && position < getCount()) {
            FeedItem item = (FeedItem)getItem(position);
                // The view id decides the destination, so the name and the avatar both lead to the
                // attendee.
                switch(view.getId()) {
                    case R.id.cc_social_feed_photo:
                        navigateToPhoto(item, context);
                        break;
                    default:
                        navigateToAttendee(item, context);
                }
            }

        return false;
    }

    /**
     * Opens the posting attendee's page. It stops when the context is not a FragmentActivity. For
     * an invite-only event it shows the invite or access dialog when the user is not on the
     * attendee list, and it offers sign-in first when the user is not authenticated.
     */
    private void navigateToAttendee(FeedItem item, final Context context) {
        FeedItem.Actor actor = item.getActor();
        if (actor != null) {
            if (!(context instanceof FragmentActivity)) {
               return;
            }


            boolean isUserOnAttendeeList = NavigationAccessController.isUserOnAttendeeList();
            if (!isUserOnAttendeeList && NavigationAccessController.isEventInviteOnly()) {
                AccessHandler accessHandler = (AccessHandler)((FragmentActivity)context)
                        .getSupportFragmentManager()
                        .findFragmentByTag("access_handler");
                accessHandler.showIWasInvitedOrRequestAccessDialog();
                return;
            }

            // The attendee is matched by ident; when no local record exists, the oid stays empty
            // and is still used to build the URL.
            String attendeeOid = "";
            Attendee attendee = Attendee.findFirstByField(Attendee.class,
                    "ident", actor.getIdent());
            if (attendee != null) {
                attendeeOid = attendee.getOid();
            }

            final String nxUrl = SocialSharingHandler.getNxUrlForContext("attendees", attendeeOid);

            // An empty navigation URL ends the tap with no dialog or navigation.
            if (!TextUtils.isEmpty(nxUrl)) {
                if (!AuthenticationHelper.isAuthenticated()) {
                    final AccessHandler accessHandler = (AccessHandler)((FragmentActivity)context)
                            .getSupportFragmentManager()
                            .findFragmentByTag("access_handler");
                    // The positive choice goes to login with the attendee URL as the destination;
                    // the negative choice opens the attendee page without signing in.
                    AlertDialogFragment.DialogOnClickListener clickListener =
                            new AlertDialogFragment.DialogOnClickListener() {
                                @Override
                                public void doPositiveClick(final AlertDialogFragment dialog) {
                                    accessHandler.redirectToLoginPage(true, null, nxUrl, null);
                                }

                                @Override
                                public void doNegativeClick(final AlertDialogFragment dialog) {
                                    IntentBuilder intentBuilder = new IntentBuilder();
                                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl));
                                }
                            };

                    Bundle extras = new Bundle();
                    extras.putString("destination_url", nxUrl);
                    accessHandler.showJoinAttendeeListDialog(nxUrl, extras, clickListener);
                } else {
                    // otherwise, they are logged in, navigate
                    IntentBuilder intentBuilder = new IntentBuilder();
                    context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, nxUrl));
                }
            }
        }
    }

    /**
     * Opens the post's image full screen, only when both the object and the target are present.
     * The asset path is the tail of the image URL starting at the selected event's oid; for
     * example, with oid E1 the URL "a/b/E1/p.jpg" gives "E1/p.jpg".
     */
    private void navigateToPhoto(FeedItem item, Context context) {

        FeedItem.FeedItemObject feedObject = item.getObject();
        FeedItem.Target target = item.getTarget();
        if (feedObject != null && target != null) {
            String imageUrl = feedObject.getRemoteImage();
            // asset path is the part of the url starting at the event oid
            String eventOid = Event.getSelectedEventOid();
            String assetPath = "";
            if (!TextUtils.isEmpty(eventOid)) {
                int eventOidIndex = imageUrl.indexOf(eventOid);
                // An oid at index 0 or not found at all leaves the path empty, and the full URL is
                // still passed to the loader.
                if (eventOidIndex > 0) {
                    assetPath = imageUrl.substring(eventOidIndex);
                }
            }

            FullScreenImageLoader fullScreenImageLoader = new FullScreenImageLoader(context);
            Asset imageAsset = new Asset();
            // The asset is added to the loader before show is called with that same asset.
            imageAsset.setAssetType("IMAGE_USER");
            imageAsset.setAssetPath(assetPath);
            imageAsset.setAssetUrl(imageUrl);
            fullScreenImageLoader.addAsset(imageAsset);
            fullScreenImageLoader.show(imageAsset);
            }
    }



    /**
     * Ordinals serve as the adapter's view type ids: IMAGE_ITEM is 0, DEFAULT_ITEM 1, PADDING_ITEM
     * 2 and EMPTY_ITEM 3, so reordering these constants changes the ids.
     */
    private static enum RowType {
        IMAGE_ITEM, DEFAULT_ITEM, PADDING_ITEM, EMPTY_ITEM; //default item will be selected when you're doing normal row logic.

        //mapping ordinals to row types
        public static RowType typeFromOrdinal(int ordinal)
        {
            // Any ordinal that is not image, padding or empty maps to DEFAULT_ITEM; for example 1,
            // or an unknown 7, both give DEFAULT_ITEM.
            return ordinal == IMAGE_ITEM.ordinal() ? IMAGE_ITEM : ordinal == PADDING_ITEM.ordinal() ? PADDING_ITEM : ordinal == EMPTY_ITEM.ordinal() ? EMPTY_ITEM : DEFAULT_ITEM;
        }
    }

    /**
     * Caches the child views of one feed row so a recycled row is not searched again; fields whose
     * views are missing from a layout stay null.
     */
    static class ViewHolder {
        TextView takenAtSession;
        FrameLayout photoFrameLayout;
        FlatRectangularLoadableImageView postedPhoto;
        ImageView photoType;
        RoundedLoadableImageView attendeeThumbnail;
        ImageView postType;
        TextView attendeeName;
        TextView timeElapsed;
        TextView sharedFromSession;
        TextView feedCaption;
        StyledCustomToggleButton likeButton;
        Button commentButton;
    }


}
