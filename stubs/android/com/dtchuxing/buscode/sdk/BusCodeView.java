/*
 * Stand-in for the dtchuxing bus-code SDK (a vendor SDK that is not served). Its view draws the ride
 * QR code of the token the app's backend issued and answers success with the user's card number at
 * the vendor (derived from the user id); under the code are the SDK's buttons (recharge, rides,
 * help), which answer onButtonClick with their codes. A test's own call to nextAnswer sets the
 * vendor's answer to the next load only: "10001" no e-card, "10005" no real name, "10008" low balance;
 * the panel of such an answer has a button that answers onButtonClick.
 */
package com.dtchuxing.buscode.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dtchuxing.buscode.sdk.code.GetBusCodeResult;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class BusCodeView extends LinearLayout {
    private static final int SIZE = 480;
    private static String nextAnswer;

    private final ImageView codeImage;
    private final TextView message;
    private final Button action;
    private final LinearLayout buttons;
    private AuthBusCodeManager.OnGetBusCodeResultListener listener;
    private String cardNo = "";
    private GetBusCodeResult actionResult;

    public BusCodeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        codeImage = new ImageView(context);
        addView(codeImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        message = new TextView(context);
        addView(message);
        action = new Button(context);
        action.setOnClickListener(v -> listener.onButtonClick(actionResult, cardNo));
        addView(action);
        buttons = new LinearLayout(context);
        addView(buttons);
        addButton("充值", "10002");
        addButton("乘车记录", "10006");
        addButton("帮助", "10007");
    }

    /** For tests: the vendor's answer to the next load only. */
    public static synchronized void nextAnswer(String code) {
        nextAnswer = code;
    }

    private static synchronized String takeAnswer() {
        String code = nextAnswer;
        nextAnswer = null;
        return code;
    }

    private void addButton(String text, String code) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> listener.onButtonClick(new GetBusCodeResult(code, text), cardNo));
        buttons.addView(button);
    }

    /** Loads the user's code; answers on the main thread. */
    public void getBusCode(String carNo, String userId, String token,
                           AuthBusCodeManager.OnGetBusCodeResultListener listener) {
        this.listener = listener;
        String answer = takeAnswer();
        cardNo = "10001".equals(answer) ? "" : "3301" + String.format("%012d", Long.parseLong(userId));
        boolean ok = answer == null;
        codeImage.setImageBitmap(ok ? qrCode(token) : null);
        codeImage.setVisibility(ok ? VISIBLE : GONE);
        buttons.setVisibility(ok ? VISIBLE : GONE);
        action.setVisibility(ok ? GONE : VISIBLE);
        GetBusCodeResult failure = null;
        if ("10001".equals(answer)) {
            failure = new GetBusCodeResult(answer, "您还没有领取电子卡");
            actionResult = failure;
            action.setText("领取电子卡");
        } else if ("10005".equals(answer)) {
            failure = new GetBusCodeResult(answer, "请先完成实名认证");
            actionResult = failure;
            action.setText("去实名认证");
        } else if ("10008".equals(answer)) {
            failure = new GetBusCodeResult(answer, "余额不足");
            actionResult = new GetBusCodeResult("10002", "充值");
            action.setText("去充值");
        }
        message.setText(failure == null ? "" : failure.getMessage());
        GetBusCodeResult result = failure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (result == null) {
                listener.onSucess(cardNo);
            } else {
                listener.onFailure(result, cardNo);
            }
        });
    }

    private static Bitmap qrCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
            int[] pixels = new int[SIZE * SIZE];
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    pixels[y * SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }
}
