package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.pelnenix.apptAvysb4CXb.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.RGBColor;

/**
 * Holds the icon/label and background colors for a themed view, and whether that background counts
 * as dark.
 */
public class ColorSetter {

    /**
     * Resolved once, when the class loads, through the application context, so that context must
     * exist before this class is first touched.
     */
    public static final int COLOR_DARK = ApplicationDelegate.getContext().getResources().getColor(R.color.cc_dark_grey);

    private ColorSetterListener listener;

    /**
     * Starts false alongside the white default; only setBackgroundColor recomputes it.
     */
    private boolean hasDarkBackground;
    private int iconLabelColor = COLOR_DARK;
    private int backgroundColor = Color.WHITE;

    /**
     * Sets the listener on the color setter
     *
     * @param listener
     */
    public void setListener(ColorSetterListener listener) {
        this.listener = listener;
    }

    /**
     * The setters do not notify on their own, so callers must call this after changing colors.
     */
    public void notifyListener() {
        if (this.listener != null) {
            this.listener.notifyColorsUpdated();
        }
    }

    /**
     * Sets the color for icons/labels
     *
     * @param iconLabelColor
     */
    public void setIconLabelColor(int iconLabelColor) {
        this.iconLabelColor = iconLabelColor;
    }

    /**
     * @return The hex value of the icon/label color
     */
    public int getIconLabelColor() {
        return this.iconLabelColor;
    }

    /**
     * Set the background color.
     *
     * @param backgroundColor
     */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        // This dark flag alone decides what getBackgroundDependentColor returns.
        hasDarkBackground = RGBColor.isDark(backgroundColor);
    }

    /**
     * @return the color of the background
     */
    public int getBackgroundColor() {
        return this.backgroundColor;
    }


    /**
     * Sets the color of the image's pixels to iconLabelColor using multiply
     *
     * @param image
     */
    public void tintWithIconLabelColor(Drawable image) {
        if (image != null) {
            // MULTIPLY scales each channel by the filter color, so white pixels take the full
            // color, black stays black, and mid grey (128) with a 255 channel gives about 128.
            image.setColorFilter(this.iconLabelColor, PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Sets the color of the image's pixels to suit the background color using multiply
     *
     * @param image
     */
    public void tintForBackground(Drawable image) {
        if (image != null) {
            image.setColorFilter(this.getBackgroundDependentColor(), PorterDuff.Mode.MULTIPLY);
        }
    }


    /**
     * Sets the background of the given view to be a selector
     *
     * @param view
     */
    public void setSelectorBackground(View view) {
        StateListDrawable imageButtonSelector = new StateListDrawable();
        imageButtonSelector.addState(new int[]{android.R.attr.state_pressed},
                ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        imageButtonSelector.addState(new int[]{android.R.attr.state_focused},
                ApplicationDelegate.getContext().getResources().getDrawable(R.color.button_highlight));
        // The empty state set matches every state, so it must stay last; StateListDrawable uses
        // the first match. The mask clears alpha, so 0xFFFFFFFF becomes 0x00FFFFFF, a fully
        // transparent fill.
        imageButtonSelector.addState(new int[]{},
            new ColorDrawable(this.getBackgroundColor() & 0x00FFFFFF));

        // The view must be non-null.
        view.setBackground(imageButtonSelector);

    }

    /**
     * Returns a color that will display nicely on the color setter's background
     *
     * @return
     */
    public int getBackgroundDependentColor() {
        return this.getBackgroundDependentColor(true);
    }

    /**
     * Returns a color that will display nicely on the color setter's background or a contrasting color if contrast's true
     *
     * @return
     */
    public int getBackgroundDependentColor(boolean contrast) {
        int color;

        // With contrast, a dark background gets white and a light one dark grey; without it, the
        // tone follows the background instead.
        if (contrast) {
            color = this.hasDarkBackground ? Color.WHITE : COLOR_DARK;
        } else {
            color = this.hasDarkBackground ? COLOR_DARK : Color.WHITE;
        }

        return color;
    }

    public interface ColorSetterListener {
        public void notifyColorsUpdated();
    }
}
