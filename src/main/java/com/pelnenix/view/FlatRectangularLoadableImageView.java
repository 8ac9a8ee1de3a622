package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A LoadableImageView for list photos that remembers the list position it shows.
 */
public class FlatRectangularLoadableImageView extends LoadableImageView {

    private int position = -1;

    public FlatRectangularLoadableImageView(Context context) {
        super(context);
    }

    public FlatRectangularLoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
