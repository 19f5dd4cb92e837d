/*
 * Shows the outcome of a review for whichever screen starts it: the boolean extra success picks
 * the image and the approved or rejected label, and the msg extra is shown beneath. Both the
 * title-bar back arrow and the close button finish the screen.
 */
package com.fenlazo.buscommon.agedman;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlazo.buscommon.R;

import com.fenlazo.buscommon.databinding.CheckResultBinding;

public class CheckResultActivity extends AppCompatActivity {
    CheckResultActivity self;
    private CheckResultBinding binding;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = CheckResultBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        self=this;
        ImageView backButton = (ImageView) findViewById(R.id.fanhui);
        TextView titleView = (TextView) findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText("审核结果");
        // A missing success extra defaults to false, so the failure image and label are shown.
        boolean success = getIntent().getBooleanExtra("success",false);
        String msg = getIntent().getStringExtra("msg");
        if(success){
            binding.ivResult.setImageResource(R.mipmap.img_aged_success);
            binding.tvResult.setText("审核成功");
        }else{
            binding.ivResult.setImageResource(R.mipmap.img_aged_fail);
            binding.tvResult.setText("审核失败");
        }
        binding.tvMsg.setText(msg);
        binding.btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.finish();
            }
        });

    }
}
