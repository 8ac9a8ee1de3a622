package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** Styled through the theme and the layout attributes. */
public class StyledMaterialButton extends Button {

    public StyledMaterialButton(Context context) {
        super(context);
    }

    public StyledMaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
