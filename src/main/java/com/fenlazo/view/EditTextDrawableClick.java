package com.fenlazo.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The text box of the transfer screen's start and end points. */
public class EditTextDrawableClick extends AppCompatEditText {
	public EditTextDrawableClick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
