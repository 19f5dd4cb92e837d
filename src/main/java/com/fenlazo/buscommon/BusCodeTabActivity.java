/*
 * Hosts two ride-code fragments in separate containers, HengyuCodeFragment in fragmentLayout1 and
 * AllInOneCodeFragment in fragmentLayout2, and switches between them by hiding one and showing the
 * other rather than replacing either. onCreate picks the first fragment shown from the
 * "default_card" value in the "config_user" preferences and reuses any fragment the fragment
 * manager already holds. The tab listeners repeat the same add-if-missing, hide, show steps on
 * click. The active tab is drawn at alpha 1.0 and the other at 0.6, while currentTab records the
 * last tab chosen by a click.
 */
package com.fenlazo.buscommon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.fenlazo.allinonecard.AllInOneCodeFragment;
import com.fenlazo.buscommon.hengyucode.HengyuCodeFragment;
import com.fenlazo.sys.SystemGlobalVar;

import com.fenlazo.buscommon.databinding.BusCodeTabBinding;

public class BusCodeTabActivity extends FragmentActivity {
    private BusCodeTabBinding binding;
    AllInOneCodeFragment allInOneFragment;
    HengyuCodeFragment hengyuFragment;
    SystemGlobalVar globalVar = null;
    Context context = null;
    private ImageView backButton;
    /**
     * This starts empty and is set only by the tab listeners. So the first click on either tab
     * always runs its transaction, even when that fragment is already visible, and later clicks on
     * the recorded tab do nothing.
     */
    String currentTab ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明状态栏
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Together with the layout flags above, this lets content draw under a transparent status
        // bar.
        getWindow().setStatusBarColor(Color.TRANSPARENT);


        binding = BusCodeTabBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        globalVar = (SystemGlobalVar) getApplicationContext();
        context = BusCodeTabActivity.this;

        //返回按钮
        initBackButton();
        //选项卡效果及点击监听和事件
        initTabListeners();

        SharedPreferences prefs =context.getSharedPreferences("config_user", Activity.MODE_PRIVATE);
        // The value is empty when no default was saved, and that case falls to the Hengyu branch
        // below. LoginActivity writes to this same "config_user" file.
        String defaultCardName = prefs.getString("default_card", "");
        // A single transaction carries the add, hide and show, so the whole swap is applied
        // together on commit.
        FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
        // A recreated activity (e.g. on rotation) gets back the fragments it had added: the fields
        // take those, and only a missing one is added.
        hengyuFragment = (HengyuCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1);
        allInOneFragment = (AllInOneCodeFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentLayout2);

        //默认卡为公交码时显示公交码
        if("allinone".equals(defaultCardName)){
            if(allInOneFragment == null) {
                allInOneFragment = new AllInOneCodeFragment();
                ftrans.add(R.id.fragmentLayout2, allInOneFragment);
            }
            // Only a fragment that exists can be hidden; on a first launch the Hengyu fragment has
            // not been added yet.
            if(hengyuFragment != null){
                ftrans.hide(hengyuFragment);
            }
            ftrans.show(allInOneFragment);
            ftrans.commit();
            //UI更新
            binding.hengyuTab.setAlpha(0.6f);
            binding.allInOneTab.setAlpha(1.0f);
        }
        //否则默认为恒宇码
        else{
            if(hengyuFragment == null) {
                hengyuFragment =  new HengyuCodeFragment();
                ftrans.add(R.id.fragmentLayout1, hengyuFragment);
            }
            if(allInOneFragment != null){
                ftrans.hide(allInOneFragment);
            }
            ftrans.show(hengyuFragment);
            ftrans.commit();
            //UI更新
            binding.hengyuTab.setAlpha(1.0f);
            binding.allInOneTab.setAlpha(0.6f);
        }
        //隐藏公交码选项卡
        binding.allInOneTab.setVisibility(View.GONE);
    }

    //返回按钮
    private void initBackButton(){
        backButton = (ImageView)findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        //返回按钮点击监听和事件
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    //选项卡效果及点击监听和事件
    private void initTabListeners(){
        //选项卡效果及点击监听和事件--恒宇码
        binding.hengyuTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
                // The guard compares the recorded tab key, not fragment visibility. The key for
                // this tab is "chengchema".
                if(!currentTab.equals("chengchema")){
                    if(hengyuFragment == null) {
                        hengyuFragment =  new HengyuCodeFragment();
                        ftrans.add(R.id.fragmentLayout1, hengyuFragment);
                    }
                    if(allInOneFragment !=null){
                        ftrans.hide(allInOneFragment);
                    }
                    ftrans.show(hengyuFragment);
                    ftrans.commit();
                    //UI更新
                    binding.hengyuTab.setAlpha(1.0f);
                    binding.allInOneTab.setAlpha(0.6f);
                    // The key is recorded after the commit, so a repeated click on this tab skips
                    // the transaction entirely.
                    currentTab = "chengchema";
                }
            }
        });

        //选项卡效果及点击监听和事件--公交码
        binding.allInOneTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ftrans = getSupportFragmentManager().beginTransaction();
                // The key matches the "allinone" preference value, but onCreate never sets
                // currentTab. A default chosen there is therefore not recorded, and a first click
                // on this tab still runs the transaction.
                if(!currentTab.equals("allinone")){
                    if(allInOneFragment == null) {
                        allInOneFragment = new AllInOneCodeFragment();
                        ftrans.add(R.id.fragmentLayout2, allInOneFragment);
                    }
                    if(hengyuFragment !=null ){
                        ftrans.hide(hengyuFragment);
                    }
                    ftrans.show(allInOneFragment);
                    ftrans.commit();
                    //UI更新
                    binding.hengyuTab.setAlpha(0.6f);
                    binding.allInOneTab.setAlpha(1.0f);
                    currentTab = "allinone";
                }
            }
        });

    }
}
