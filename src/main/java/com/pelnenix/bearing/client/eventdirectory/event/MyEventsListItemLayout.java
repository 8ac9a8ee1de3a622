/*
 * Draws one row of an event timeline: a timeline strip at the left (a line above a dot, the dot,
 * and a line below it), with a date label and an optional white card beside it. The constructors
 * inflate three child layouts into the view and read the padding sizes. onFinishInflate looks the
 * children up by id, and measuring and layout use those fields. onMeasure sizes the date and card
 * to the width left after the timeline, derives the row height, and then re-measures the timeline
 * to that height so the strip spans the row.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.apptAvysb4CXb.R;

public class MyEventsListItemLayout extends ViewGroup
{
    View whiteCard;
    View date;
    View timeline;
    View circle;
    private int spacing;
    private int halfBuffer;
    private int largeBuffer;
    View lineAboveCircle;
    View lineBelowCircle;

    public MyEventsListItemLayout(Context context)
    {
        super(context);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MyEventsListItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context context)
    {
        inflate(context, R.layout._list_item_event_directory_card_backdrop, this);
        inflate(context, R.layout.list_item_separator, this);
        inflate(context, R.layout._ed_list_date, this);
        spacing = getResources().getDimensionPixelSize(R.dimen.padding_small);
        largeBuffer = getResources().getDimensionPixelSize(R.dimen.padding_xlarge);
        // Half of the extra-large padding, rounded down; for example, 33 px gives 16.
        halfBuffer = (int)Math.floor(largeBuffer / 2.0f);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        circle = findViewById(R.id.cc_event_directory_timeline_dot);
        // The dot and both lines start at 30% opacity; circleEnabled later switches only the dot
        // between full and 30%.
        circle.setAlpha(.3f);
        lineAboveCircle = findViewById(R.id.vertical_line_above_dot);
        lineAboveCircle.setAlpha(.3f);
        lineBelowCircle = findViewById(R.id.vertical_line_below_dot);
        lineBelowCircle.setAlpha(.3f);
        timeline = findViewById(R.id.cc_ed_card_timeline);
        whiteCard = findViewById(R.id.cc_event_directory_white_card);
        date = findViewById(R.id.list_item_date);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int hUnlimited = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.UNSPECIFIED);
        int hAtMost = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        int wAtMost = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);

        // This first pass only finds the timeline's width; its height is fixed again once the row
        // height is known.
        timeline.measure(wAtMost, hAtMost);
        int paddingLargePx = getResources().getDimensionPixelSize(R.dimen.padding_large);
        // Date and card share the parent width minus the timeline and the large padding; for
        // example, 400 - 60 - 24 leaves at most 316 px.
        int wSpecNoTimeline = MeasureSpec.makeMeasureSpec(
                maxWidth - timeline.getMeasuredWidth() - paddingLargePx,
                MeasureSpec.AT_MOST);
        // Unspecified height lets the date and card take their natural heights.
        date.measure(wSpecNoTimeline, hUnlimited);

        if (whiteCard != null)
        {
            whiteCard.measure(wSpecNoTimeline, hUnlimited);
        }

        // Row height is the line above, the dot and the extra-large padding, plus either the card
        // and half buffer or another line-above height; for example, 20 + 12 + 32 + 200 + 16 =
        // 280.
        int height = lineAboveCircle.getMeasuredHeight() + circle.getMeasuredHeight() + largeBuffer;
        if (whiteCard != null)
        {
            height += whiteCard.getMeasuredHeight() + halfBuffer;
        }
        else
        {
            height += lineAboveCircle.getMeasuredHeight();
        }

        timeline.measure(wAtMost, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // Width is always the full spec size, whatever the spec mode.
        setMeasuredDimension(maxWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are positioned on every pass, so a child whose size changes inside the same
        // bounds moves with it.
        int left = spacing * 2;
        int top = 0;

        timeline.layout(left, top, left + timeline.getMeasuredWidth(), timeline.getMeasuredHeight());
        left = timeline.getRight();

        // The date's top sits at the bottom edge of the line above the dot.
        top = lineAboveCircle.getBottom();
        date.layout(left, top, r, date.getMeasuredHeight() + top);
        // The card starts at the date's baseline plus half the buffer, not at the date's bottom.
        top += date.getBaseline() + halfBuffer;

        if (whiteCard != null)
        {
            whiteCard.layout(left, top, whiteCard.getMeasuredWidth() + left, whiteCard.getMeasuredHeight() + top);
        }
    }

    public void bottomLineEnabled(boolean enabled)
    {
        // INVISIBLE keeps the line's space, so the row height does not change.
        lineBelowCircle.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void circleEnabled(boolean enabled)
    {
        circle.setAlpha(enabled ? 1.0f : .3f);
    }
}
