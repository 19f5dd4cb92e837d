/*
 * Shows the About screen with a fixed title and version text, and a back arrow that closes the
 * activity. It fetches a QR code image from the server at ApiConfig.baseUrl plus "/app/qrcode.png"
 * and loads it with Glide into the code_img view. No other screen state is kept; the fields are
 * filled once in onCreate.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.sys.SystemGlobalVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import config.ApiConfig;

public class AboutUserActivity extends Activity{
    SystemGlobalVar globalVar = null;	//Application Global Variable
    ListView listView = null;
    ImageView backButton;
    ImageView qrCodeImage;
    List<Map<String, Object>> items =new ArrayList<Map<String, Object>>();
    AboutUserActivity activity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //get global application variable
        globalVar = (SystemGlobalVar) getApplicationContext();
        //setup UI style
        setContentView(R.layout.about);
        activity = this;
        ((TextView) this.findViewById(R.id.layout_title)).setText("关于我们");
        backButton = (ImageView) this.findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        qrCodeImage = findViewById(R.id.code_img);

        // The placeholder shows while the image loads and the error drawable replaces it if the
        // load fails. DiskCacheStrategy.ALL stores both the downloaded and the transformed image,
        // so reopening the screen can be served from disk.
        final RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.image_default)
                .error(R.drawable.image_error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();
        // Glide.with(activity) ties the request to this activity's lifecycle, so the load is
        // cancelled when the screen is destroyed.
        Glide.with(activity)
                .load(ApiConfig.baseUrl + "/app/qrcode.png")
                .apply(options)
                .into(qrCodeImage);

        ((TextView) this.findViewById(R.id.tv_version)).setText("版本：1.0.0");
    }

}
