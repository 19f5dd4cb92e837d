/*
 * Shows a titled screen with two card entries. Each card opens AgedmanInfoActivity, and the two
 * differ only in the "type" extra ("laonianka" or "yongjunka"), which that screen later forwards
 * unchanged.
 */
package com.fenlazo.buscommon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlazo.buscommon.agedman.AgedmanInfoActivity;

import com.fenlazo.buscommon.databinding.YunbanliBinding;

public class YunbanliActivity extends AppCompatActivity{
    private YunbanliBinding binding;
    RelativeLayout titleBar;
    ImageView backButton;
    TextView titleView;
    YunbanliActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The generated binding supplies the two card items. The title bar views are looked up by
        // id in the same inflated layout.
        binding = YunbanliBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;

        titleBar = findViewById(R.id.toptitle);
        titleView = findViewById(R.id.layout_title);
        backButton = findViewById(R.id.fanhui);

        titleView.setText("云办理");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        binding.agedCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AgedmanInfoActivity.class);
                intent.putExtra("type", "laonianka");
                startActivity(intent);
            }
        });

        // Same target as the first card; only the type string differs.
        binding.armyCardItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AgedmanInfoActivity.class);
                intent.putExtra("type", "yongjunka");
                startActivity(intent);
            }
        });
    }
}
