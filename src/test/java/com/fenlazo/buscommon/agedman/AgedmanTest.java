/*
 * Walks the card-application flow for the "laonianka" and "yongjunka" types. The flow runs through
 * the form with its validity query, the ID card photo screen, the face photo screen that submits
 * the review, the result screen, and the records list with its detail view. Each test starts
 * logged in with the camera permission granted, against a stub server whose card store holds
 * seeded cards, uploads keyed by URL, and submitted reviews. Screens pass name, idNo, expireDate,
 * cardNo, type and the two ID photo paths forward as intent extras, and each screen closes once it
 * has started the next one.
 */
package com.fenlazo.buscommon.agedman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.YunbanliActivity;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.google.gson.JsonObject;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Map;

import stubserver.Accounts;
import stubserver.CardApplications;

public class AgedmanTest extends AppTestBase {
    /**
     * An ID number the form accepts; another test changes only its last character to get one the
     * form refuses.
     */
    static final String ID = "11010519491231002X";
    private Accounts.User user;
    /**
     * The stub server's card store, where uploads map photo URLs to bytes and reviews list the
     * submitted applications.
     */
    private CardApplications cards;

    @Before
    public void logInWithCamera() {
        user = logIn("13800000001");
        cards = server.applications;
        // Granted here so the photo buttons open the camera; the permission test denies it again.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Starts the screen with the given intent and then settles, so whatever the screen loads on
     * start is in place before the test reads it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private AgedmanInfoActivity form() {
        return start(AgedmanInfoActivity.class, "type", "laonianka");
    }


    /**
     * The extras the form hands to the ID card screen after a passing query, so that screen can be
     * opened directly.
     */
    private Intent idCard() {
        return new Intent(app(), IDCardActivity.class).putExtra("name", "张三").putExtra("idNo", ID)
                .putExtra("expireDate", "2015.03.09-长期").putExtra("cardNo", "31000001").putExtra("type", "laonianka");
    }

    /**
     * Fills every field the form checks and ticks both boxes; only the card number is left to
     * vary.
     */
    private void fill(Activity form, String cardNo) {
        type(form, R.id.name_input, "张三");
        type(form, R.id.id_number_input, ID);
        type(form, R.id.start_date_text, "2015.03.09");
        type(form, R.id.end_date_text, "长期");
        type(form, R.id.card_number_input, cardNo);
        ((CheckBox) form.findViewById(R.id.agreement_check_box)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.certificate_check_box)).setChecked(true);
    }

    @Test
    public void cloudServiceTilesOpenTheFormWithTheirType() {
        // The cloud-service home opens the same form for both card tiles, told apart by the "type"
        // extra.
        YunbanliActivity home = Robolectric.buildActivity(YunbanliActivity.class).setup().get();
        home.findViewById(R.id.aged_card_item).performClick();
        Intent next = started(home, AgedmanInfoActivity.class);
        assertEquals("laonianka", next.getStringExtra("type"));
        home.findViewById(R.id.army_card_item).performClick();
        assertEquals("yongjunka", shadowOf(home).getNextStartedActivity().getStringExtra("type"));
        home.findViewById(R.id.fanhui).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void datePickersFillTheValidityDates() {
        AgedmanInfoActivity form = form();
        tap(form, R.id.start_date_text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The start date has no long-term option; only the end date offers it.
        assertEquals(View.GONE, dialog.findViewById(R.id.long_term).getVisibility());
        ((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2015, 2, 9);
        // DatePicker counts months from zero, so month 2 is March and the field shows 2015.03.09.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("2015.03.09", text(form, R.id.start_date_text));

        tap(form, R.id.end_date_text);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.long_term)).setChecked(true);
        // Ticking long-term fills the end date with that word instead of a date.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("长期", text(form, R.id.end_date_text));
    }

    @Test
    public void agreementOpensAndBackCloses() {
        AgedmanInfoActivity form = form();
        form.findViewById(R.id.privacy_agreement).performClick();
        started(form, YinsixieyiActivity.class);
        // Back is sent as a key event to the activity itself; both this and the title-bar back
        // view close the form.
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(form.isFinishing());
        AgedmanInfoActivity other = form();
        other.findViewById(R.id.fanhui).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void formChecksEachFieldBeforeAsking() {
        AgedmanInfoActivity form = form();
        // Errors come in a fixed order: ID number, name, ID validity, the validity dates, card
        // number, agreement, certificate. Each tap here fixes one field and then meets the next
        // rule.
        assertEquals("请输入身份证号码", tap(form, R.id.submit_button));
        type(form, R.id.id_number_input, ID);
        assertEquals("请输入姓名", tap(form, R.id.submit_button));
        type(form, R.id.name_input, "张三");
        // This number has the same length as ID but a different last character, so the check looks
        // beyond length.
        type(form, R.id.id_number_input, "110105194912310021");
        assertEquals("请输入正确的身份证号", tap(form, R.id.submit_button));
        type(form, R.id.id_number_input, ID);
        type(form, R.id.start_date_text, "2015.03.09");
        // A start date alone does not pass; the validity check needs the end date as well.
        assertEquals("请选择身份证有效期", tap(form, R.id.submit_button));
        type(form, R.id.end_date_text, "长期");
        assertEquals("请输入卡号", tap(form, R.id.submit_button));
        type(form, R.id.card_number_input, "31000001");
        assertEquals("请阅读并同意《用户协议与隐私政策》", tap(form, R.id.submit_button));
        ((CheckBox) form.findViewById(R.id.agreement_check_box)).setChecked(true);
        assertEquals("请阅读并同意相关证件的使用", tap(form, R.id.submit_button));
        // No failed rule sends anything to the server.
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void validityQueryLetsCardsWithin28DaysOn() {
        // Seeds card 31000028 with 28 days left and card 31000029 with 29 days left.
        for (int days : new int[] {28, 29}) {
            JsonObject card = new JsonObject();
            card.addProperty("cardNo", "310000" + days);
            card.addProperty("daysLeft", days);
            server.seed.getAsJsonArray("agedCards").add(card);
        }
        AgedmanInfoActivity form = form();
        fill(form, "31000029");
        // With 29 days left the card is outside the 28-day window, so the form names the expiry
        // date, today plus 29, and opens nothing.
        assertEquals("到期日：" + LocalDate.now().plusDays(29) + "，请在距到期日28内申请", tap(form, R.id.submit_button));
        assertNull(shadowOf(form).getNextStartedActivity());
        type(form, R.id.card_number_input, "39999999");
        // A number with no seeded card gets the not-found reply.
        assertEquals("未查询到该卡信息", tap(form, R.id.submit_button));

        type(form, R.id.card_number_input, "31000028");
        // With 28 days left the card is inside the window, so the form passes its values on and
        // closes.
        tap(form, R.id.submit_button);
        Intent next = started(form, IDCardActivity.class);
        assertEquals("张三", next.getStringExtra("name"));
        assertEquals(ID, next.getStringExtra("idNo"));
        assertEquals("2015.03.09-长期", next.getStringExtra("expireDate"));
        assertEquals("31000028", next.getStringExtra("cardNo"));
        assertEquals("laonianka", next.getStringExtra("type"));
        assertTrue(form.isFinishing());

        // A user code the server does not know gives the expired-login message.
        app().setUserCode("expired");
        AgedmanInfoActivity again = form();
        fill(again, "31000028");
        assertEquals("登录状态过期，请重新登录", tap(again, R.id.submit_button));
        server.stop();
        // With the server stopped, the query fails with the network-error toast and the loading
        // dialog is closed rather than left on screen.
        assertEquals("网络异常", tap(again, R.id.submit_button));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void idCardPhotosAreTakenUploadedAndBothNeeded() throws Exception {
        IDCardActivity screen = start(IDCardActivity.class, new Intent(app(), IDCardActivity.class).putExtra("name", "张三")
                .putExtra("idNo", ID).putExtra("expireDate", "2015.03.09-长期").putExtra("cardNo", "31000001")
                .putExtra("type", "laonianka"));
        // Next is refused until both sides of the card are photographed.
        assertEquals("图片不能少于两张!", tap(screen, R.id.next_button));
        tap(screen, R.id.front_photo_button);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(screen).peekNextStartedActivityForResult().intent.getAction());
        answerCamera(screen);
        // The image view's tag records whether it holds a photo: "1" when it does, "0" after the
        // photo is deleted.
        assertEquals("1", screen.findViewById(R.id.front_image).getTag());
        tap(screen, R.id.back_photo_button);
        answerCamera(screen);
        // Each shot is uploaded as soon as it is taken, so two shots give two uploads.
        assertEquals(2, cards.uploads.size());

        deletePhoto(screen.findViewById(R.id.front_image));
        assertEquals("0", screen.findViewById(R.id.front_image).getTag());
        // Deleting a photo makes next refuse again until a new shot replaces it.
        assertEquals("图片不能少于两张!", tap(screen, R.id.next_button));
        tap(screen, R.id.front_photo_button);
        answerCamera(screen);
        tap(screen, R.id.next_button);
        Intent next = started(screen, FaceActivity.class);
        // The paths passed on are upload URLs that the server stored.
        assertTrue(cards.uploads.containsKey(next.getStringExtra("idcardPath1")));
        assertTrue(cards.uploads.containsKey(next.getStringExtra("idcardPath2")));
        assertEquals("2015.03.09-长期", next.getStringExtra("expireDate"));
        assertEquals("laonianka", next.getStringExtra("type"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachUploadFillsThePathOfItsOwnPhoto() throws Exception {
        IDCardActivity screen = start(IDCardActivity.class, idCard());
        tap(screen, R.id.front_photo_button);
        // The front upload is still unanswered when the back shot starts, so the two requests
        // overlap.
        shoot(screen);
        screen.findViewById(R.id.back_photo_button).performClick();
        settle(); // the front photo's upload answers while the camera takes the back one
        answerCamera(screen);
        tap(screen, R.id.next_button);
        Intent next = started(screen, FaceActivity.class);
        assertTrue(cards.uploads.containsKey(next.getStringExtra("idcardPath1")));
        // Each reply has to fill the path of its own photo; if both filled the same path, the two
        // paths would be equal.
        assertNotEquals(next.getStringExtra("idcardPath1"), next.getStringExtra("idcardPath2"));
    }

    @Test
    public void failedUploadsKeepTheUserOnThePage() throws Exception {
        IDCardActivity screen = start(IDCardActivity.class, idCard());
        tap(screen, R.id.front_photo_button);
        answerCamera(screen);
        tap(screen, R.id.back_photo_button);
        answerCamera(screen);
        // The first two uploads succeed; retaking the front with the server stopped fails.
        server.stop();
        tap(screen, R.id.front_photo_button);
        answerCamera(screen);
        assertEquals("图片上传失败，请重新拍照", ShadowToast.getTextOfLatestToast());
        // The failed upload leaves the screen without two photos, so it refuses next and stays
        // open.
        assertEquals("图片不能少于两张!", tap(screen, R.id.next_button));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void photosReachTheirViewAfterTheScreenIsRecreatedDuringTheShot() throws Exception {
        ActivityController<IDCardActivity> idCard = Robolectric.buildActivity(IDCardActivity.class, idCard()).setup();
        tap(idCard.get(), R.id.back_photo_button);
        // Recreates the screen while the camera is out; the result reaches the new instance, which
        // must still know which view the shot was for.
        IDCardActivity screen = idCard.recreate().get();
        answerCamera(screen);
        assertEquals("1", screen.findViewById(R.id.back_image).getTag());
        // The face screen gets the same recreation check.
        ActivityController<FaceActivity> face = Robolectric.buildActivity(FaceActivity.class, new Intent(app(), FaceActivity.class)).setup();
        tap(face.get(), R.id.take_photo_button);
        FaceActivity faceScreen = face.recreate().get();
        answerCamera(faceScreen);
        assertEquals("1", faceScreen.findViewById(R.id.face_image).getTag());
    }

    @Test
    public void cameraPermissionIsExplainedOnceThenLeftToTheUser() {
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        IDCardActivity screen = start(IDCardActivity.class, new Intent(app(), IDCardActivity.class));
        tap(screen, R.id.front_photo_button);
        // The first tap with the permission denied shows a dialog explaining the camera
        // permission.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("拍照权限"));
        // After that explanation, a second tap only shows a toast asking the user to grant the
        // permission by hand.
        assertEquals("请手动授予拍照权限", tap(screen, R.id.back_photo_button));
        screen.findViewById(R.id.fanhui).performClick();
        assertTrue(screen.isFinishing());
    }

    /**
     * Opens the face screen with the given card type and ID photo paths; passing null means there
     * are no ID photos.
     */
    private FaceActivity face(String type, String front, String back) {
        return start(FaceActivity.class, new Intent(app(), FaceActivity.class).putExtra("name", "张三").putExtra("idNo", ID)
                .putExtra("expireDate", "2015.03.09-长期").putExtra("cardNo", "31000001").putExtra("idcardPath1", front)
                .putExtra("idcardPath2", back).putExtra("type", type));
    }

    @Test
    public void faceSubmitStoresTheReviewAndShowsTheResult() throws Exception {
        String front = server.baseUrl() + "app/upload/front.jpg";
        String back = server.baseUrl() + "app/upload/back.jpg";
        // Stores both ID photos as uploads so the review can be accepted.
        cards.uploads.put(front, new byte[] {1});
        cards.uploads.put(back, new byte[] {2});
        FaceActivity screen = face("laonianka", front, back);
        // Submit needs a face photo, and deleting the photo takes it away again.
        assertEquals("请拍照!", tap(screen, R.id.submit_button));
        tap(screen, R.id.take_photo_button);
        answerCamera(screen);
        deletePhoto(screen.findViewById(R.id.face_image));
        assertEquals("请拍照!", tap(screen, R.id.submit_button));
        tap(screen, R.id.take_photo_button);
        shoot(screen);
        ShadowToast.reset();
        // A tap while the face upload is still pending is refused just like a missing photo, so
        // the screen does not submit without a stored path.
        screen.findViewById(R.id.submit_button).performClick(); // before the photo's upload answers
        assertEquals("请拍照!", ShadowToast.getTextOfLatestToast());
        settle();
        // Once the upload has answered, the same tap submits.
        tap(screen, R.id.submit_button);

        Intent result = started(screen, CheckResultActivity.class);
        assertTrue(result.getBooleanExtra("success", false));
        assertEquals("提交成功，请等待审核结果", result.getStringExtra("msg"));
        assertTrue(screen.isFinishing());
        // The stored review carries the user id, the card name mapped from the type, the card
        // number and the validity.
        Map<String, Object> review = cards.reviews.get(0);
        assertEquals(user.id, review.get("userId"));
        assertEquals("老年卡", review.get("cardType"));
        assertEquals("31000001", review.get("cardNum"));
        assertEquals("2015.03.09-长期", review.get("expireDate"));
    }

    @Test
    public void armyCardGoesToItsOwnEndpointAndFailsWithoutIdPhotos() throws Exception {
        // The first screen is only used to check that back closes it.
        FaceActivity left = face("yongjunka", null, null);
        left.findViewById(R.id.fanhui).performClick();
        assertTrue(left.isFinishing());
        FaceActivity screen = face("yongjunka", null, null);
        tap(screen, R.id.take_photo_button);
        answerCamera(screen);
        tap(screen, R.id.submit_button);
        // The army card type posts to its own endpoint.
        assertTrue(server.calls.contains("app/supportArmyCard/new_submit.do"));
        Intent result = shadowOf(screen).getNextStartedActivity();
        // Without ID photo paths the server refuses the submission. The result screen opens with
        // success false and the server's message, and no review is stored.
        assertEquals(false, result.getBooleanExtra("success", true));
        assertEquals("请上传身份证正反面及人脸照片", result.getStringExtra("msg"));
        assertTrue(cards.reviews.isEmpty());
    }

    @Test
    public void resultScreenShowsPassOrFail() {
        CheckResultActivity passed = start(CheckResultActivity.class, new Intent(app(), CheckResultActivity.class)
                .putExtra("success", true).putExtra("msg", "提交成功"));
        // A true success extra shows the pass text, the message and the success image.
        assertEquals("审核成功", text(passed, R.id.tv_result));
        assertEquals("提交成功", text(passed, R.id.tv_msg));
        assertEquals(R.mipmap.img_aged_success,
                shadowOf(((ImageView) passed.findViewById(R.id.iv_result)).getDrawable()).getCreatedFromResId());
        CheckResultActivity failed = start(CheckResultActivity.class, new Intent(app(), CheckResultActivity.class)
                .putExtra("msg", "照片不清晰"));
        assertEquals("审核失败", text(failed, R.id.tv_result));
        failed.findViewById(R.id.btn_close).performClick();
        assertTrue(failed.isFinishing());
    }

    @Test
    public void recordsListPagesAndOpenTheDetail() {
        for (int i = 0; i < 22; i++) {
            // Adds 22 reviews with card numbers 31001000 to 31001021 and statuses cycling 0 to 3
            // by i % 4.
            cards.addReview(user.id, "张三", "3100" + (1000 + i), "老年卡").put("status", String.valueOf(i % 4));
        }
        AgedmanRecordActivity records = start(AgedmanRecordActivity.class, new Intent(app(), AgedmanRecordActivity.class));
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
        // The first page shows 20 of the 22 reviews.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The first row is the last review added, i = 21, so the list is newest first; status 21 %
        // 4 = 1 is shown as passed.
        assertEquals("卡号 31001021", text(row, R.id.tv_card_num));
        assertEquals("审核成功", text(row, R.id.tv_status));
        networkDown(true);
        list.setSelection(19);
        settle();
        // A failed next-page load still closes the loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        networkDown(false);
        // Moving away and back to the end fires the load again, and the 2 remaining reviews bring
        // the count to 22.
        list.setSelection(0);
        list.setSelection(19);
        settle();
        assertEquals(22, list.getAdapter().getCount());

        // Opening a row passes its review to the detail screen, which shows name, status, card
        // type and an empty remark.
        list.performItemClick(row, 2, 2);
        Intent next = started(records, AgedmanRecordDetailActivity.class);
        AgedmanRecordDetailActivity detail = start(AgedmanRecordDetailActivity.class, next);
        assertEquals("张三", text(detail, R.id.tv_name));
        assertEquals("审核失败", text(detail, R.id.tv_status));
        assertEquals("老年卡", text(detail, R.id.tv_card_type));
        assertEquals("", text(detail, R.id.tv_remark));
        detail.findViewById(R.id.fanhui).performClick();
        assertTrue(detail.isFinishing());
        records.findViewById(R.id.fanhui).performClick();
        assertTrue(records.isFinishing());
    }

    @Test
    public void recordsShowEmptyOrExpiredLogin() {
        AgedmanRecordActivity empty = start(AgedmanRecordActivity.class, new Intent(app(), AgedmanRecordActivity.class));
        // With no reviews at all, the empty-message view is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.msg).getVisibility());
        app().setUserCode("expired");
        start(AgedmanRecordActivity.class, new Intent(app(), AgedmanRecordActivity.class));
        // An unknown user code gets the expired-login toast on the first load.
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
