/*
 * Tests the card application form: its photo slots, its payment tiles, the order of its checks and
 * the two payment paths. It also tests the list and detail screens for applications. Before each
 * test a user is logged in, camera permission is granted, and cards is set to server.applications,
 * whose uploads and newCards lists record what the form sent. filledForm builds a form that passes
 * every check except the face-photo rule for the elder card. The Alipay result is set through
 * PayTask.nextAnswer, and the record test seeds 21 older applications so that paging can be
 * checked.
 */
package com.fenlazo.buscommon.iccardrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import stubserver.Accounts;
import stubserver.CardApplications;

public class ICCardApplyTest extends AppTestBase {
    /**
     * An ID number the form accepts. The same number ending in 1 is rejected as invalid in
     * formChecksEachFieldBeforeOrdering.
     */
    private static final String ID = "11010519491231002X";
    private Accounts.User user;
    private CardApplications cards;

    @Before
    public void logInWithCamera() {
        user = logIn("13800000002");
        cards = server.applications;
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Sets the spinner position directly. Position 0 is the prompt row, so 1 and up are real
     * choices.
     */
    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
    }

    /**
     * Each ID slot is tapped and the camera request answered in turn, front first and back second.
     */
    private void takePhotos(ICCardApplyActivity form) throws Exception {
        tap(form, R.id.id_card_front_image);
        answerCamera(form);
        tap(form, R.id.id_card_back_image);
        answerCamera(form);
    }

    /** Answers the gallery pick with a picture file, as the gallery app does. */
    private void pickFacePhoto(ICCardApplyActivity form) throws Exception {
        // The face button must start an ACTION_PICK request. A 20x28 JPEG is written to the cache
        // and returned as the result's data URI, then settle lets the upload finish.
        tap(form, R.id.face_photo_button);
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = new File(form.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
    }


    /**
     * Chooses card type 1 and station 2, taps the given payment tile and ticks both boxes. No face
     * photo is picked, which card type 2 would require.
     */
    private ICCardApplyActivity filledForm(int payTile) throws Exception {
        ICCardApplyActivity form = start(ICCardApplyActivity.class);
        takePhotos(form);
        type(form, R.id.name_input, "李四");
        type(form, R.id.id_number_input, ID);
        type(form, R.id.address_input, "人民路1号");
        type(form, R.id.phone_input, "13800000002");
        select(form, R.id.card_type_spinner, 1);
        select(form, R.id.address_spinner, 2);
        tap(form, payTile);
        ((CheckBox) form.findViewById(R.id.privacy_check_box)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.certificate_check_box)).setChecked(true);
        return form;
    }

    @Test
    public void opensWithStationsAndCardTypes() {
        ICCardApplyActivity form = start(ICCardApplyActivity.class);
        Spinner types = form.findViewById(R.id.card_type_spinner);
        // The type spinner has four rows, counting the prompt at 0. Row 2 is the type that
        // requires a face photo.
        assertEquals(4, types.getAdapter().getCount());
        assertEquals("请选择卡类型", ((Map<?, ?>) types.getAdapter().getItem(0)).get("name"));
        assertEquals("老年卡", ((Map<?, ?>) types.getAdapter().getItem(2)).get("name"));
        Spinner stations = form.findViewById(R.id.address_spinner);
        assertEquals("火车站服务网点", ((Map<?, ?>) stations.getAdapter().getItem(1)).get("name"));
        form.findViewById(R.id.privacy_policy_link).performClick();
        started(form, YinsixieyiActivity.class);
        form.findViewById(R.id.fanhui).performClick();
        assertTrue(form.isFinishing());
    }

    @Test
    public void photosAreTakenPickedUploadedAndDeleted() throws Exception {
        ICCardApplyActivity form = start(ICCardApplyActivity.class);
        takePhotos(form);
        // Tag "1" marks a slot that holds a photo, and tapping a filled slot starts no activity.
        assertEquals("1", form.findViewById(R.id.id_card_front_image).getTag());
        tap(form, R.id.id_card_front_image);
        assertNull(shadowOf(form).getNextStartedActivityForResult());
        pickFacePhoto(form);
        assertEquals("证件照上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已上传", text(form, R.id.face_photo_button));
        // Three uploads: the two ID sides and the face photo.
        assertEquals(3, cards.uploads.size());

        // Deleting the back photo resets its tag to "0", and submitting then asks for both ID
        // sides.
        deletePhoto(form.findViewById(R.id.id_card_back_image));
        assertEquals("0", form.findViewById(R.id.id_card_back_image).getTag());
        assertEquals("请拍摄身份证正反面!", tap(form, R.id.submit_button));
    }

    @Test
    public void eachPictureFillsItsOwnSlotAcrossARecreationOrALateUpload() throws Exception {
        // The back slot is tapped and the activity recreated before the camera answers. The answer
        // still fills the back slot of the new instance.
        ActivityController<ICCardApplyActivity> controller = Robolectric.buildActivity(ICCardApplyActivity.class).setup();
        settle();
        tap(controller.get(), R.id.id_card_back_image);
        ICCardApplyActivity form = controller.recreate().get();
        settle();
        answerCamera(form);
        assertEquals("1", form.findViewById(R.id.id_card_back_image).getTag());

        // The front photo's upload finishes only after the face photo is picked. The submit
        // message moves past the photo check to the ID-number check, which shows that both slots
        // count as filled.
        tap(form, R.id.id_card_front_image);
        shoot(form);
        pickFacePhoto(form); // the front photo's upload answers after the face photo button is tapped
        assertEquals("请输入身份证号码", tap(form, R.id.submit_button));
    }

    @Test
    public void payTilesShowTheChosenWay() {
        ICCardApplyActivity form = start(ICCardApplyActivity.class);
        int white = form.getColor(R.color.white);
        // The chosen tile's text turns white, and the other tile keeps its own color.
        tap(form, R.id.wx_pay_layout);
        assertEquals(white, ((TextView) form.findViewById(R.id.wx_pay_text)).getCurrentTextColor());
        assertEquals(form.getColor(R.color.lightBlue), ((TextView) form.findViewById(R.id.alipay_text)).getCurrentTextColor());
        tap(form, R.id.alipay_layout);
        assertEquals(white, ((TextView) form.findViewById(R.id.alipay_text)).getCurrentTextColor());
        assertEquals(form.getColor(R.color.greena_weixin), ((TextView) form.findViewById(R.id.wx_pay_text)).getCurrentTextColor());
    }

    @Test
    public void formChecksEachFieldBeforeOrdering() throws Exception {
        // Each submit returns the message of the first check that fails, so the fields are filled
        // in the order the form checks them.
        ICCardApplyActivity form = start(ICCardApplyActivity.class);
        takePhotos(form);
        assertEquals("请输入身份证号码", tap(form, R.id.submit_button));
        type(form, R.id.id_number_input, ID);
        assertEquals("请输入姓名", tap(form, R.id.submit_button));
        type(form, R.id.name_input, "李四");
        type(form, R.id.id_number_input, "110105194912310021");
        assertEquals("请输入正确的身份证号", tap(form, R.id.submit_button));
        type(form, R.id.id_number_input, ID);
        assertEquals("请输入地址", tap(form, R.id.submit_button));
        type(form, R.id.address_input, "人民路1号");
        assertEquals("手机号码不能为空", tap(form, R.id.submit_button));
        type(form, R.id.phone_input, "13800000002");
        assertEquals("请选择办卡类型", tap(form, R.id.submit_button));
        select(form, R.id.card_type_spinner, 2);
        // Card type 2 without a face photo is refused, so the test switches to type 1 to go on.
        assertEquals("办理老年卡时，证件照为必填项，不限制白底", tap(form, R.id.submit_button));
        select(form, R.id.card_type_spinner, 1);
        assertEquals("请选择自取站点", tap(form, R.id.submit_button));
        select(form, R.id.address_spinner, 1);
        assertEquals("请选择充值方式", tap(form, R.id.submit_button));
        tap(form, R.id.wx_pay_layout);
        assertEquals("请阅读并同意《用户协议与隐私政策》", tap(form, R.id.submit_button));
        ((CheckBox) form.findViewById(R.id.privacy_check_box)).setChecked(true);
        assertEquals("请阅读并同意相关证件的使用", tap(form, R.id.submit_button));
        // Every submit above failed a check, so no application reached the server.
        assertTrue(cards.newCards.isEmpty());
    }

    @Test
    public void alipayOrderStaysUnpaidUnlessThePaymentAnswersPaid() throws Exception {
        // With the face photo added, type 2 is allowed. Without a set Alipay answer, the payment
        // fails and the form stays open.
        ICCardApplyActivity form = filledForm(R.id.alipay_layout);
        pickFacePhoto(form);
        select(form, R.id.card_type_spinner, 2);
        tap(form, R.id.submit_button);
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // The application is still recorded, with the chosen type, station 2 and payFlag "0" for
        // unpaid.
        Map<String, Object> application = cards.newCards.get(0);
        assertEquals("老年卡", application.get("cardType"));
        assertEquals("汽车总站服务网点", application.get("address"));
        assertEquals("0", application.get("payFlag"));

        // The answer "9000" makes the next payment succeed and the form finish. That second submit
        // records a second application.
        PayTask.nextAnswer("9000");
        tap(form, R.id.submit_button);
        waitFor(form::isFinishing);
        assertEquals("支付成功，请耐心等待办理结果。", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards.newCards.size());
    }

    /**
     * Waits until the list's adapter exists and holds exactly rows entries, since the records load
     * asynchronously.
     */
    private ListView records(ICCardApplyRecordActivity screen, int rows) {
        ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void weChatOrderIsListedUnpaidAmongTheApplicationsThatPageAndOpenTheDetail() throws Exception {
        // Adds 21 older applications for this user with rising createTime. With the new order that
        // makes 22, of which the first page shows 20.
        for (int i = 0; i < 21; i++) {
            Map<String, Object> old = new HashMap<>(Map.of("id", "9" + i, "userId", user.id, "name", "旧申请" + i,
                    "createTime", 1700000000000L + i, "payFlag", "1", "status", "2", "address", "火车站服务网点",
                    "statusTime", "2023-11-15 06:13:20"));
            cards.newCards.add(old);
        }
        ICCardApplyActivity form = filledForm(R.id.wx_pay_layout);
        tap(form, R.id.submit_button);
        // without the WeChat app nothing is sent: the order waits unpaid and the form stays
        assertTrue(server.calls.contains("app/newCard/wxPay.do"));
        assertFalse(form.isFinishing());
        ICCardApplyRecordActivity screen = Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup().get();
        ListView list = records(screen, 20);
        View row = list.getAdapter().getView(0, null, list);
        // Row 0 is the application just made, still marked as submitted.
        assertEquals("姓名 李四", text(row, R.id.tv_name));
        assertEquals("已提交 ", text(row, R.id.tv_status));
        // Scrolling to row 19 with the network down fails with a toast and no open dialog.
        // Scrolling back up and down again asks for the page once more and brings all 22 rows.
        networkDown(true);
        list.setSelection(19);
        waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        networkDown(false);
        list.setSelection(0);
        list.setSelection(19);
        assertEquals(22, records(screen, 22).getAdapter().getCount());

        // The detail for row 0 shows the unpaid flag, the status and the station chosen in
        // filledForm.
        list.performItemClick(row, 0, 0);
        Intent next = started(screen, ICCardApplyRecordDetailActivity.class);
        ICCardApplyRecordDetailActivity detail = Robolectric.buildActivity(ICCardApplyRecordDetailActivity.class, next).setup().get();
        assertEquals("李四", text(detail, R.id.tv_name));
        assertEquals("未付款", text(detail, R.id.tv_pay_flag));
        assertEquals("已提交", text(detail, R.id.tv_status));
        assertEquals("汽车总站服务网点", text(detail, R.id.tv_address));
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());

        // Once the server marks the last order paid, a fresh list opens a detail showing it as
        // paid.
        server.cards.pay(server.cards.lastOrder());
        ICCardApplyRecordActivity again = Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup().get();
        records(again, 20).performItemClick(row, 0, 0);
        detail = Robolectric.buildActivity(ICCardApplyRecordDetailActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        assertEquals("已付款", text(detail, R.id.tv_pay_flag));
        again.findViewById(R.id.fanhui).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void applicationsShowEmptyOrExpiredLogin() {
        // A user without applications sees the msg view.
        ICCardApplyRecordActivity empty = Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup().get();
        waitFor(() -> empty.findViewById(R.id.msg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.msg).getVisibility());
        // With the user code set to "expired", the list shows the expired-login toast.
        app().setUserCode("expired");
        Robolectric.buildActivity(ICCardApplyRecordActivity.class).setup();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
