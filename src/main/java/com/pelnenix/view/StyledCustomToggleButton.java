package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button with an on/off state, shown as the view's selected state.
 */
public class StyledCustomToggleButton extends Button {

    private boolean checkedState;

    public StyledCustomToggleButton(Context context) {
        super(context);
    }

    public StyledCustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedState(boolean checkedState) {
        this.checkedState = checkedState;
        setSelected(checkedState);
    }

    public boolean isCheckedState() {
        return checkedState;
    }
}
