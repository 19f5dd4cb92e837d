/*
 * Shows one IC card application using only the string extras that ICCardApplyRecordActivity puts
 * on the Intent, with no network call of its own; the back button finishes the screen.
 */
package com.fenlazo.buscommon.iccardrecharge;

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

import com.fenlazo.buscommon.databinding.ICCardApplyRecordDetailBinding;

public class ICCardApplyRecordDetailActivity extends Activity implements View.OnClickListener {

    ImageView backButton;
    TextView titleView;
    ICCardApplyRecordDetailActivity activity;
    SystemGlobalVar globalVar;

    private List<Map<String, String>> records = new ArrayList<Map<String, String>>();
    private Map<String, String> params = new HashMap<String, String>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private ICCardApplyRecordDetailBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ICCardApplyRecordDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    private void initViews() {
        activity = this;
        globalVar = (SystemGlobalVar)getApplication();
        backButton = (ImageView)findViewById(R.id.fanhui);
        titleView = (TextView)findViewById(R.id.layout_title);

        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this);
        titleView.setText("新卡办理进度详情");

        // The extra keys must match those set by the list screen; a missing key gives null.
        binding.tvName.setText(getIntent().getStringExtra("name"));
        binding.tvCreateTime.setText(getIntent().getStringExtra("createTime"));
        // Only a payFlag of exactly "0" shows the unpaid label; any other value, including a
        // missing extra, shows paid.
        String payFlag = getIntent().getStringExtra("payFlag");
        if("0".equals(payFlag)){
            binding.tvPayFlag.setText("未付款");
        }else{
            binding.tvPayFlag.setText("已付款");
        }
        // Status 0, 1 and 2 map to the same labels as the list screen; any other value leaves
        // tvStatus as the layout set it.
        String status = getIntent().getStringExtra("status");
        if("0".equals(status)){
            binding.tvStatus.setText("已提交");
        }else if("1".equals(status)){
            binding.tvStatus.setText("待领卡");
        }else if("2".equals(status)){
            binding.tvStatus.setText("已完成");
        }
        binding.tvAddress.setText(getIntent().getStringExtra("address"));
        binding.tvRemark.setText(getIntent().getStringExtra("remark"));
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered with this listener.
        if (v.getId() == R.id.fanhui) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
