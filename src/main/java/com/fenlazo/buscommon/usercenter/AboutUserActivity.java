/*
 * Shows a fixed "about" screen: a back button that closes it, a QR code image fetched from the
 * server through Glide, the app version taken from ApiConfig, and a privacy entry that opens
 * YinsixieyiActivity. All setup happens once in onCreate, and the screen loads no other data.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.AboutBinding;

import config.ApiConfig;

public class AboutUserActivity extends Activity {
	private AboutBinding binding;
	AboutUserActivity activity;
	SystemGlobalVar app = null;
	ImageView backButton;
	ListView listView = null;
	ImageView codeImage;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The cast succeeds only when the app's application class is SystemGlobalVar.
		app = (SystemGlobalVar) getApplicationContext();
		binding = AboutBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		activity = this;
		
		TextView title = (TextView)this.findViewById(R.id.layout_title);
		title.setText("关于我们");
		backButton = (ImageView)this.findViewById(R.id.fanhui);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		codeImage = (ImageView)this.findViewById(R.id.code_img);
		// Glide shows image_default while the image loads and image_error if the fetch fails.
		// DiskCacheStrategy.ALL keeps both the downloaded file and the center-cropped result on
		// disk, so later visits can reuse the cached image.
		RequestOptions options = new RequestOptions()
				.placeholder(R.drawable.image_default).error(R.drawable.image_error).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop();
		Glide.with(activity).load(ApiConfig.baseUrl + "/app/qrcode.png")
				.apply(options).into(codeImage);

		TextView tv_version = (TextView)this.findViewById(R.id.tv_version);
		tv_version.setText("版本："+ ApiConfig.appVersion);

		binding.privacyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, YinsixieyiActivity.class);
				startActivity(intent);
			}
		});
	}
	
	
	
}
