/*
 * Collects an applicant's name, ID number, ID validity period and card number, checks them
 * locally, then asks the server how many days remain on the card. Only when 28 or fewer days
 * remain does it open IDCardActivity with the entered data and the "type" extra received from the
 * caller, and then close itself. The two date pickers write dates into the form as yyyy.MM.dd, and
 * the end date can also be marked long-term. Back moves the shared tab host, when there is one, to
 * its first tab before finishing.
 */
package com.fenlazo.buscommon.agedman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;
import com.fenlazo.javabean.LoginInfoBean;
import com.fenlazo.sys.SystemGlobalVar;

import dialog.DatePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.fenlazo.buscommon.databinding.AgedmanInfoBinding;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

public class AgedmanInfoActivity extends Activity {
    AgedmanInfoActivity activity;
    /**
     * Stays null until initViews fetches it, which is why onKeyDown checks for null.
     */
    SystemGlobalVar globalVar = null;
    LoginInfoBean loginInfo;
    private AgedmanInfoBinding binding;

    /**
     * Must run after binding and activity are set, as onCreate does.
     */
    private void initViews() {
        ImageView backButton = (ImageView) findViewById(R.id.fanhui);
        TextView titleView = (TextView) findViewById(R.id.layout_title);

        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView.setText("身份验证");

        // The application context is cast to SystemGlobalVar, the shared app state used here for
        // the loading display, the user code and the tab host.
        globalVar = (SystemGlobalVar)activity.getApplicationContext();

        binding.startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String s, boolean isChecked) {
                        Date date = null;
                        try {
                            // The picker delivers yyyy-MM-dd, which is shown again as yyyy.MM.dd.
                            // A string that fails to parse is only printed, and the field keeps
                            // its old text.
                            date = new SimpleDateFormat("yyyy-MM-dd").parse(s);
                            DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                            binding.startDateText.setText(formatter.format(date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.setCancelable(true);
                dialog.setTitle("起始时间");
                dialog.show();
            }
        });
        binding.endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(String s, boolean isChecked) {
                        // When the long-term option is ticked, the date string is ignored and the
                        // field reads 长期. That text later becomes the second half of the
                        // expireDate extra.
                        if (isChecked){
                            binding.endDateText.setText("长期");
                            return;
                        }
                        Date date = null;
                        try {
                            date = new SimpleDateFormat("yyyy-MM-dd").parse(s);
                            DateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
                            binding.endDateText.setText(formatter.format(date));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.setCancelable(true);
                // Only the end date picker offers the long-term option.
                dialog.setLongTermEnabled(true);
                dialog.setTitle("身份证到期时间");
                dialog.show();
            }
        });

        binding.privacyAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, YinsixieyiActivity.class);
                startActivity(intent);
            }
        });

        binding.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure: ID number present
                // after trimming, name, ID format via EncryptUtils.isIDNumber, both dates, card
                // number, agreement box and certificate box. The server is queried only when all
                // of them pass.
                if (binding.idNumberInput.getText()!=null&&!"".equals(binding.idNumberInput.getText().toString().trim())){
                    if (TextUtils.isEmpty(binding.nameInput.getText().toString())){
                        ToastUtil.show(activity, "请输入姓名");
                        return;
                    }else if (!EncryptUtils.isIDNumber(binding.idNumberInput.getText().toString())){
                        ToastUtil.show(activity, "请输入正确的身份证号");
                        return;
                    }else if (TextUtils.isEmpty(binding.startDateText.getText()) || TextUtils.isEmpty(binding.endDateText.getText())){
                        Toast.makeText(activity, "请选择身份证有效期", Toast.LENGTH_LONG).show();
                        return;
                    }else if (TextUtils.isEmpty(binding.cardNumberInput.getText().toString())){
                        ToastUtil.show(activity, "请输入卡号");
                        return;
                    }else if (!binding.agreementCheckBox.isChecked()){
                        Toast.makeText(activity, "请阅读并同意《用户协议与隐私政策》", Toast.LENGTH_SHORT).show();
                        return;
                    }else if (!binding.certificateCheckBox.isChecked()){
                        Toast.makeText(activity, "请阅读并同意相关证件的使用", Toast.LENGTH_SHORT).show();
                        return;
                    }else {
                        // 查询卡片有效期
                        sendValidityQuery();
                    }
                }else {
                    Toast.makeText(activity, "请输入身份证号码", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * 卡片有效期查询
     */
    private void sendValidityQuery() {
        // Shows a loading indicator, which every response path below dismisses.
        globalVar.showLoading(activity);

        Map<String, String> param = new HashMap<>();
        // The login code is sent under the parameter name "code".
        param.put("code", globalVar.getUserCode());
        param.put("cardNo", binding.cardNumberInput.getText().toString());
        // buildQuery turns the code and cardNo map into a query string appended to the endpoint
        // path.
        String url = config.ApiConfig.baseUrl + "app/agedManCard/queryValidity.do" + JsonGetRequest.buildQuery(param);
        JsonGetRequest request = new JsonGetRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONObject object = response.getJSONObject("obj");

                        int days = object.getInt("days");
                        // The limit is inclusive. With 28 days left the user moves on; with 29
                        // they get the expiry date and a request to apply within 28 days.
                        if (days <= 28) {
                            Intent intent = new Intent(activity, IDCardActivity.class);
                            intent.putExtra("name", binding.nameInput.getText().toString());
                            intent.putExtra("idNo", binding.idNumberInput.getText().toString());
                            // expireDate joins the two field texts with a hyphen, so a long-term
                            // end gives the start date followed by -长期.
                            intent.putExtra("expireDate", binding.startDateText.getText().toString() + "-" + binding.endDateText.getText().toString());
                            intent.putExtra("cardNo", binding.cardNumberInput.getText().toString());
                            intent.putExtra("type", getIntent().getStringExtra("type"));
                            startActivity(intent);
                            // Finishing here means going back from IDCardActivity does not return
                            // to this form.
                            finish();
                        } else {
                            ToastUtil.show(activity, "到期日：" + object.getString("expireDate") + "，请在距到期日28内申请");
                        }
                    }else {
                        // When the query fails, the server's msg text is shown.
                        ToastUtil.show(activity, response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the try block, so the indicator is also dismissed when the JSON
                // lacks an expected field.
                globalVar.dismissProgress();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Any Volley error produces only a generic network toast.
                ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });

        // The request runs on the application-wide Volley queue, which SystemGlobalVar holds
        // statically.
        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.agedman_bar));

        // The binding must be inflated before initViews, whose listeners all work through it.
        binding = AgedmanInfoBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        activity = this;

        loginInfo = new LoginInfoBean();

        initViews();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 按下的如果是BACK，同时没有重复
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0 ){
            // Only a first back press, not a key repeat, gets here. It switches any existing tab
            // host to tab 0, finishes and consumes the event, and every other key keeps the
            // default handling.
            if (globalVar != null && globalVar.getTabHost() != null){
                globalVar.getTabHost().setCurrentTab(0);
            }

            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
