/*
 * Shows the settings screen and sends each entry elsewhere. The back button closes it, the exit
 * button returns result 1200, and privacy opens YinsixieyiActivity. Two entries open
 * NoticeDetailActivity on server privacy pages, unregister starts UnregisterActivity for a result,
 * and the version entry runs a VersionChecker. Result codes go back to whoever started this
 * screen: 1200 for exit, and 1300 passed on from the unregister screen.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.VersionChecker;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.sys.SystemGlobalVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.SetUpBinding;

import config.ApiConfig;

public class SetUpActivity extends Activity {
	private SetUpBinding binding;
	SetUpActivity activity;
	SystemGlobalVar app = null;
	ImageView backButton;
	ListView listView = null;
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (SystemGlobalVar) getApplicationContext();
		binding = SetUpBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		activity = this;
		
		TextView title = (TextView)this.findViewById(R.id.layout_title);
		title.setText("设置");

		backButton = (ImageView)this.findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// This screen clears no login data itself; what result 1200 leads to is up to the caller.
		binding.exitButton.setOnClickListener(v -> {
			setResult(1200);
			finish();
		});
		
		binding.privacyItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, YinsixieyiActivity.class);
				startActivity(intent);
			}
		});
		
		binding.personalInfoItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both info entries reuse NoticeDetailActivity with the same extra keys. Only the
				// layout title and the page path differ, and each URL carries ApiConfig.appType as
				// its type parameter.
				Intent intent = new Intent(activity, NoticeDetailActivity.class);
				intent.putExtra("layoutTitle", "个人信息收集清单");
				intent.putExtra("title", "title");
				intent.putExtra("jumpUrl", ApiConfig.baseUrl + "/app/privacy/gerenxinxi.do?type=" + ApiConfig.appType);
				startActivity(intent);
			}
		});
		
		binding.sdkItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, NoticeDetailActivity.class);
				intent.putExtra("layoutTitle", "第三方SDK共享清单");
				intent.putExtra("title", "title");
				intent.putExtra("jumpUrl", ApiConfig.baseUrl + "/app/privacy/disanfang.do?type=" + ApiConfig.appType);
				startActivity(intent);
			}
		});

		binding.unregisterItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, UnregisterActivity.class);
				// Request code 1300 is passed here, but onActivityResult checks only the result
				// code.
				startActivityForResult(intent, 1300);
			}
		});

		bindClicks();
	}

	/** A cancelled account (result 1300) is handed on to the caller. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result of 1300 is passed on, whatever the request code. Other results, including a
		// back press in UnregisterActivity, leave this screen open.
		if (resultCode == 1300) {
			setResult(1300);
			finish();
		}
	}

	private void bindClicks(){
		// Each click builds a new VersionChecker and sets it non-silent before check runs.
		binding.versionItem.setOnClickListener(this::onVersionClicked);
	}

	private void onVersionClicked(View v){
		version(v);
	}

	public void version(View view){
		VersionChecker versionChecker = new VersionChecker(activity);
		versionChecker.setSilent(false);
		versionChecker.check();
	}
}
