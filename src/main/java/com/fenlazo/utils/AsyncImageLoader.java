package com.fenlazo.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads list images off the main thread and shows them, scaled to at most size pixels a side. */
public class AsyncImageLoader {
	private final Context context;
	private final int size;

	public AsyncImageLoader(Context context, int size) {
		this.context = context;
		this.size = size;
	}

	public void displayImage(String url, ImageView imageView) {
		Glide.with(context).load(url).override(size).into(imageView);
	}
}
