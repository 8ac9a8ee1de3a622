package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an on/off state, shown as the view's selected state.
 */
public class StyledCustomToggleButton extends Button {

    public StyledCustomToggleButton(Context context) {
        super(context);
    }

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedState(boolean checkedState) {
        setSelected(checkedState);
    }
}
