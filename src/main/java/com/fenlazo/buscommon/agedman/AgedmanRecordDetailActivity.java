/*
 * Shows the detail of one review record using only the Intent extras set by the item click in
 * AgedmanRecordActivity, with no network call. initViews reads name, createTime, status, cardType
 * and remark, maps the status code to a label and fills the bound views, and the back arrow
 * finishes the screen.
 */
package com.fenlazo.buscommon.agedman;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.AgedmanRecordDetailBinding;

public class AgedmanRecordDetailActivity extends Activity implements View.OnClickListener {

    private AgedmanRecordDetailBinding binding;
    AgedmanRecordDetailActivity self;
    SystemGlobalVar appGlobal;
    ImageView backButton;
    TextView titleView;
    private List<Map<String, String>> records = new ArrayList<>();
    private Map<String, String> queryParams = new HashMap<>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = AgedmanRecordDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }
    private void initViews() {
        self = this;
        appGlobal = (SystemGlobalVar) getApplication();
        backButton = findViewById(R.id.fanhui);
        titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("年审进度详情");
        // Extras arrive already formatted, so createTime is the yyyy-MM-dd HH:mm text built by the
        // list screen.
        binding.tvName.setText(getIntent().getStringExtra("name"));
        binding.tvCreateTime.setText(getIntent().getStringExtra("createTime"));
        String status = getIntent().getStringExtra("status");
        String statusStr = "";
        // Same status codes as the list: 0 submitted, 1 approved, 2 sent to manual review, 3
        // rejected; other codes show an empty label, and no colour is applied here.
        if (status.equals("0")){
            statusStr = "已提交";
        }
        if (status.equals("1")){
            statusStr = "审核成功";
        }
        if (status.equals("2")){
            statusStr = "转人工";
        }
        if (status.equals("3")){
            statusStr = "审核失败";
        }
        binding.tvStatus.setText(statusStr);
        // cardType is shown as the raw string the server sent.
        binding.tvCardType.setText(getIntent().getStringExtra("cardType"));
        // remark is an empty string when the server sent null, since the list screen stores it
        // that way.
        binding.tvRemark.setText(getIntent().getStringExtra("remark"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
