package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.fenlazo.AppTestBase;
import com.fenlazo.allinonecard.AllInOneCodeFragment;
import com.fenlazo.buscommon.hengyucode.HengyuCodeFragment;
import com.fenlazo.buscommon.hengyucode.HengyuCodeRechargeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class BusCodeScreensTest extends AppTestBase {
    @Test
    public void rideCodeRechargeOpensTheRechargeOfTheUsersCard() {
        int id = logIn("13812341234").id;
        BusCodeChongzhiActivity activity = Robolectric.buildActivity(BusCodeChongzhiActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.all_in_one_recharge).getVisibility());
        activity.findViewById(R.id.hengyu_recharge).performClick();
        Intent recharge = shadowOf(activity).getNextStartedActivity();
        assertEquals(HengyuCodeRechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertEquals(String.format("370801%010d", id), recharge.getStringExtra("cardNo"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rideCodeTabsShowTheDefaultCard() {
        logIn("13812341234");
        BusCodeTabActivity activity = Robolectric.buildActivity(BusCodeTabActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1) instanceof HengyuCodeFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.all_in_one_tab).getVisibility());

        app().getSharedPreferences("config_user", Context.MODE_PRIVATE).edit().putString("default_card", "allinone").commit();
        activity = Robolectric.buildActivity(BusCodeTabActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout2) instanceof AllInOneCodeFragment);
        activity.findViewById(R.id.hengyu_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1) instanceof HengyuCodeFragment);
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }
}
