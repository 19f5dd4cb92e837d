/*
 * Stand-in for RTextView of the RWidgetHelper library (not served by the registry): a TextView. The
 * app only sets click listeners on it; its layouts give it plain TextView attributes.
 */
package com.ruffian.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RTextView extends AppCompatTextView {
    public RTextView(Context context) {
        super(context);
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
