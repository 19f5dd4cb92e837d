package com.fenlazo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.FastClickUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import config.ApiConfig;
import stubserver.Accounts;
import stubserver.StubServer;

/** Starts the backend stand-in for each test and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    protected StubServer server;
    private final AtomicInteger inFlight = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        ApiConfig.baseUrl = server.baseUrl();
        ApiConfig.publicKey = server.publicKey();
        ApiConfig.webSocketUrl = stubserver.Buses.socketUrl();
        ApiConfig.newsUrl = server.baseUrl().replaceAll("/$", "");
        SystemGlobalVar.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                inFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                inFlight.decrementAndGet();
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs a user in on the server and leaves the app's login state (with the user's profile) as LoginActivity does. */
    protected Accounts.User logIn(String phone) {
        Accounts.User user = server.accounts.login(phone);
        LoginInfoBean info = new LoginInfoBean();
        info.setPhone(phone);
        info.setUserid(user.id);
        info.saveProfile(new JSONObject(user.profile()), prefs());
        String cardNo = String.format("370801%010d", user.id);
        app().getSharedPreferences("config_user", Context.MODE_PRIVATE).edit().putString("code", user.code)
                .putString("phone", phone).putString("userid", "" + user.id).putString("cardNo", cardNo).commit();
        app().setLoginInfo(info);
        app().setUserCode(user.code);
        app().setCardNo(cardNo);
        return user;
    }

    /** Logs in through the intercity app's form (phone, the SMS code that the stand-in sent) and starts the main screen that it opens. */
    protected com.fenlazo.intercitybus.MainActivity logInThroughTheIntercityForm(String phone) {
        Activity login = start(com.fenlazo.intercitybus.LoginActivity.class);
        type(login, com.fenlazo.intercitybus.R.id.gonghao, phone);
        tap(login, com.fenlazo.intercitybus.R.id.send_sms_button);
        type(login, com.fenlazo.intercitybus.R.id.smsCode, server.accounts.smsCode(phone));
        tap(login, com.fenlazo.intercitybus.R.id.loginbt);
        Intent main = started(login, com.fenlazo.intercitybus.MainActivity.class);
        com.fenlazo.intercitybus.MainActivity activity = Robolectric.buildActivity(com.fenlazo.intercitybus.MainActivity.class, main).setup().visible().get();
        settle();
        return activity;
    }

    /** Sends the app's requests to a port of this machine that nothing listens on (true), or back to the stand-in (false). */
    protected void networkDown(boolean down) {
        ApiConfig.baseUrl = down ? "http://127.0.0.1:1/" : server.baseUrl();
    }

    protected SystemGlobalVar app() {
        return (SystemGlobalVar) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until every request on the app's queue is answered and delivered. */
    protected void settle() {
        waitFor(() -> inFlight.get() == 0);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's camera request as the camera app does: a picture written where it asked, then RESULT_OK. */
    protected void answerCamera(Activity activity) throws IOException {
        shoot(activity);
        settle();
    }

    /** Answers the camera as answerCamera does, but leaves the picture's upload unanswered (no looper run). */
    protected static void shoot(Activity activity) throws IOException {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider root "camera" is the external cache folder (res/xml/file_paths.xml)
        try (OutputStream out = new FileOutputStream(new File(activity.getExternalCacheDir(), output.getPath().substring(8)))) {
            Bitmap.createBitmap(32, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void passTime(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** How often the apps asked for this path. */
    protected int calls(String path) {
        synchronized (server.calls) {
            return (int) server.calls.stream().filter(path::equals).count();
        }
    }

    /** Long-presses a photo and confirms "删除" (the dialog's negative button). */
    protected static void deletePhoto(View photo) {
        photo.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root that shows exactly this text (null: none). */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the values into the fields in order, taps the button and waits for its toast (also from a screen's own queue). */
    protected String submit(Activity activity, int button, int[] fields, String... values) {
        for (int i = 0; i < fields.length; i++) {
            type(activity, fields[i], values[i]);
        }
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen the activity started last, and checks its class. */
    protected static Intent started(Activity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The "data" of each login refresh broadcast (LoginActivity's) from now on. */
    protected List<String> refreshBroadcasts() {
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("android.intent.action.CART_BROADCAST"));
        return received;
    }

    /** Taps the view, lets the screen and the stand-in answer, and returns the latest toast (null: none). */
    protected String tap(Activity activity, int id) {
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Forgets what earlier tests left in static fields: the last guarded click (FastClickUtils), the
     * local broadcast receivers of their screens, and FileProvider's cache of their (new) folders.
     */
    @Before
    public void forgetStaticState() throws Exception {
        setStatic(FastClickUtils.class, "lastClickTime", -1000L);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /** Starts a screen as its caller does: an intent with these extras (name, value, ...). */
    protected <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(app(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        settle();
        return activity;
    }

    /** The page of this type that the activity shows. */
    protected static <T extends Fragment> T page(FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /** The app's saved user settings. */
    protected SharedPreferences prefs() {
        return app().getSharedPreferences("config_user", Context.MODE_PRIVATE);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
