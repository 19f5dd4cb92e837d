/*
 * Shows a recharge menu for ride codes. The back arrow closes the screen. The Hengyu entry derives
 * a card number from the logged-in user id held in the application-wide SystemGlobalVar and passes
 * it as the "cardNo" extra to HengyuCodeRechargeActivity. The all-in-one entry gets a listener
 * that opens AllInOneRechargeActivity, but onCreate hides that entry as its last step.
 */
package com.fenlazo.buscommon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlazo.allinonecard.AllInOneRechargeActivity;
import com.fenlazo.buscommon.hengyucode.HengyuCodeRechargeActivity;
import com.fenlazo.sys.SystemGlobalVar;

import java.text.DecimalFormat;

import com.fenlazo.buscommon.databinding.BusCodeChongzhiBinding;

public class BusCodeChongzhiActivity extends AppCompatActivity {
    private BusCodeChongzhiBinding binding;
    BusCodeChongzhiActivity activity;
    SystemGlobalVar globalVar;
    RelativeLayout topTitleLayout;
    TextView titleView;
    ImageView backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = BusCodeChongzhiBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        // The application object is cast to SystemGlobalVar, and the Hengyu click handler
        // dereferences getLoginInfo() on it, so login info has to be set before that entry is
        // tapped; LoginActivity sets it.
        globalVar = (SystemGlobalVar) getApplicationContext();

        topTitleLayout = (RelativeLayout)findViewById(R.id.toptitle);
        titleView = (TextView)findViewById(R.id.layout_title);
        backButton = (ImageView)findViewById(R.id.fanhui);
        titleView.setText("乘车码充值");

        //返回按钮点击监听和事件
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        //设置点击监听和事件 --恒宇乘车码
        binding.hengyuRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取用户信息
                String userIdStr = ""+globalVar.getLoginInfo().getUserid();
                //生成乘车卡号
                DecimalFormat df = new DecimalFormat("0000000000");
                // The pattern zero-pads to at least ten digits, and the fixed prefix goes in
                // front: user id 42 gives "0000000042", then "3708010000000042". This is the same
                // format LoginActivity stores as cardNo.
                String cardNo = df.format(Integer.valueOf(userIdStr));
                cardNo = "370801"+cardNo;
                //intent传递恒宇充值参数
                Intent intent = new Intent(activity, HengyuCodeRechargeActivity.class);
                intent.putExtra("cardNo", cardNo);
                startActivity(intent);
            }
        });

        //设置点击监听和事件 --公交码
        binding.allInOneRecharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, AllInOneRechargeActivity.class);
                startActivity(intent);
            }
        });

        //隐藏公交码充值入口
        binding.allInOneRecharge.setVisibility(View.GONE);
    }

}
