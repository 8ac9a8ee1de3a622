package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** Styled through the theme and the layout attributes. */
public class StyledEditText extends EditText {

    public StyledEditText(Context context) {
        super(context);
    }

    public StyledEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
