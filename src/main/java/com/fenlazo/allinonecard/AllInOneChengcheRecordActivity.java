/*
 * Shows a paged list of ride records for one card and lets the user pay a supplement on records
 * whose status is "2". onCreate inflates the layout and calls initViews to wire the views and the
 * scroll-load listener, then loadOrders fetches page 1. Each later scroll to the bottom raises
 * page and appends the next page to the shared orders list, which RecordAdapter renders. A row's
 * supplement button opens a dialog that sets payType, and its confirm button goes through payOrder
 * to the WeChat or Alipay method. Both methods post an AES-encrypted payload, with its key
 * RSA-wrapped, to the same payment endpoint.
 */
package com.fenlazo.allinonecard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebStorage;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;
import com.lee.pullrefresh.ui.PullToRefreshBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import pay.PayResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fenlazo.buscommon.databinding.AgedmanRecordBinding;
import com.fenlazo.buscommon.databinding.RecordItemBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

public class AllInOneChengcheRecordActivity extends Activity implements OnClickListener {
	
	private AgedmanRecordBinding binding;
	ImageView backButton;
	TextView titleView;
	
	SystemGlobalVar globalVar;
	/**
	 * Self-reference set in initViews so anonymous listeners and callbacks can pass the activity
	 * as a Context.
	 */
	AllInOneChengcheRecordActivity activity;
	
	PullToRefreshListView refreshListView;
	ListView listView;
	TextView emptyView;
	RecordAdapter adapter;
	RequestQueue requestQueue;
	IWXAPI wxApi;
	/**
	 * Holds the most recently shown supplement dialog so its cancel and confirm buttons can
	 * dismiss it; each call to showSupplementDialog replaces it.
	 */
	AlertDialog dialog;
	
	/**
	 * Every loaded page is appended here and this class never clears it, so pages accumulate;
	 * RecordAdapter reads it by position. Each map holds lineNum, createTime, orderNumber, amount
	 * and status as strings.
	 */
	private List<Map<String, String>> orders = new ArrayList<Map<String, String>>();
	/**
	 * Shared query map; loadOrders clears it first so entries from an earlier request are not
	 * carried over.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	/**
	 * One-based page index sent as "page"; raised before a scroll load and lowered again when that
	 * load fails on the network.
	 */
	private int page = 1;
	private int pageSize = 20;
	private boolean loading = false;
	
	String cardNo;
	/**
	 * Dialog selection: "1" means WeChat, "2" means Alipay, and empty means nothing chosen yet;
	 * cancel resets it to empty.
	 */
	String payType = "";
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * 加载订单
	 */
	private void loadOrders() {
		globalVar.showLoading(activity);
		params.clear();
		params.put("code", globalVar.getUserCode());
		params.put("cardNo", cardNo + "");
		params.put("page", page + "");
		params.put("rows", pageSize + "");
		// GET request whose query string comes from params; on success each object in the "obj"
		// array becomes a string map appended to orders.
		JsonGetRequest req = new JsonGetRequest(
				ApiConfig.baseUrl + "app/yikatongOrder/orderList.do" + JsonGetRequest.buildQuery(params),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						globalVar.dismissProgress();
						try {
							// Error code "201" is handled as an expired session: a toast is shown
							// and the method returns before parsing, so orders stays unchanged.
							if (response.getString("errorCode").equals("201")) {
								ToastUtil.show(activity, "登录状态过期，请重新登录");
								return;
							}
							JSONArray msgArr = response.getJSONArray("obj");
							// Row count of this page only, not of orders overall; it decides below
							// whether more pages exist.
							int size = msgArr.length();
							Map<String, String> order = null;
							for (int i = 0; i < msgArr.length(); i++) {
								order = new HashMap<String, String>();
								// lineNum may carry HTML markup; Html.fromHtml reduces it to plain
								// text for the list.
								order.put("lineNum", Html.fromHtml(msgArr.getJSONObject(i).getString("lineNum")).toString());
								// createTime arrives as epoch milliseconds and is stored already
								// formatted by dateFormat as "yyyy-MM-dd HH:mm".
								long time = msgArr.getJSONObject(i).getLong("createTime");
								Calendar cal = Calendar.getInstance();
								cal.setTimeInMillis(time);
								order.put("createTime", dateFormat.format(cal.getTime()));
								order.put("orderNumber", msgArr.getJSONObject(i).getString("orderNumber"));
								order.put("amount", msgArr.getJSONObject(i).getString("amount"));
								order.put("status", msgArr.getJSONObject(i).getString("status"));
								orders.add(order);
							}
							if (orders.size() > 0) {
								listView.setVisibility(View.VISIBLE);
								// The adapter is created on the first non-empty result; later
								// pages only notify it, because the same orders list is appended
								// in place.
								if (adapter == null) {
									adapter = new RecordAdapter();
									listView.setAdapter(adapter);
								} else {
									adapter.notifyDataSetChanged();
								}
								refreshListView.onPullUpRefreshComplete();
								// With pageSize 20, a page of 20 rows keeps scroll loading on,
								// while a page of 7 rows turns it off so no further page is
								// requested.
								if (size < pageSize) {
									refreshListView.setHasMoreData(false);
								} else {
									refreshListView.setHasMoreData(true);
								}
							} else {
								// Reached only when orders is still empty after this response, for
								// example when the first page has no rows.
								listView.setVisibility(View.GONE);
								emptyView.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
						globalVar.dismissProgress();
						refreshListView.onPullUpRefreshComplete();
						// Rolls the index back so the next scroll retries the failed page; if page
						// 3 fails, page becomes 2 and the next pull-up asks for 3 again.
						if (page > 1) {
							page -= 1;
						}
					}
				});
		requestQueue.add(req);
	}
	
	/**
	 * Must run before loadOrders, since it sets globalVar, activity and requestQueue, which
	 * loadOrders uses.
	 */
	private void initViews() {
		activity = this;
		globalVar = (SystemGlobalVar) getApplication();
		requestQueue = Volley.newRequestQueue(activity);
		backButton = (ImageView) findViewById(R.id.fanhui);
		titleView = (TextView) findViewById(R.id.layout_title);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		titleView.setText("乘车记录");
		emptyView = (TextView) findViewById(R.id.msg);
		refreshListView = (PullToRefreshListView) findViewById(R.id.lv_tongzhigonggao);
		// Pull-down and the pull-up footer are both off; only scroll loading is on, so reaching
		// the list bottom fires onPullUpToRefresh.
		refreshListView.setPullRefreshEnabled(false);
		listView = refreshListView.getRefreshableView();
		listView.setItemsCanFocus(false);
		refreshListView.setPullLoadEnabled(false);
		refreshListView.setScrollLoadEnabled(true);
		//设置上拉下拉监听器
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The page is raised before loading so the request asks for the next page rather
				// than the current one.
				loading = true;
				page += 1;
				loadOrders();
			}
		});
	}
	
	/**
	 * 支付宝支付　APP
	 */
	private void payByAlipay(String orderNum) {
		globalVar.showLoading(this);
		
		Map<String, String> msgMap = new HashMap<String, String>();
		
		Map<String, String> req = new HashMap<String, String>();

		try {
			// A random UUID without dashes is 32 hex characters; the first 16 become a one-off AES
			// key for this request.
			String aesKey = UUID.randomUUID().toString().replaceAll("-", "")
					.substring(0, 16);
			String realData;
			String encryptKey;
			String publicKey = ApiConfig.publicKey;
			// The AES key is encrypted with the Base64-decoded server public key and sent as
			// "key", while the JSON payload is AES-encrypted and sent as "data".
			encryptKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(publicKey)));
			msgMap.put("code", globalVar.getUserCode());
			msgMap.put("type", ApiConfig.appType);
			msgMap.put("orderNumber", orderNum);
			// The server code for Alipay is "1", while the dialog uses "2" for the same choice.
			msgMap.put("payType", "1");
			realData = new Gson().toJson(msgMap);
			realData = AES.encrypt(realData, aesKey);
			req.put("data", realData);
			req.put("key", encryptKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url = ApiConfig.baseUrl + "app/yikatongOrder/yikatongPaymentOrder.do";
		JsonPostRequest postReq = new JsonPostRequest(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getBoolean("success")) {
						// "obj" is the order string that PayTask.payV2 takes as input.
						final String payInfo = response.getString("obj");
						Runnable payRunnable = new Runnable() {

							@Override
							public void run() {
								// 构造PayTask 对象
								PayTask alipay = new PayTask(AllInOneChengcheRecordActivity.this);
								// 调用支付接口，获取支付结果
								Map<String, String> result = alipay.payV2(payInfo, true);
								LogUtil.i("msp", result.toString());

								Message msg = new Message();
								msg.what = 1;
								msg.obj = result;
								payHandler.sendMessage(msg);
							}
						};
						// payV2 runs off the main thread; its result map goes to payHandler as
						// what 1, so the toast and finish happen on the main thread.
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					} else if (!response.getBoolean("success")) {
						// On an expired session this clears the saved config_user preferences, the
						// in-memory user code and login info, and all WebStorage data, then opens
						// LoginActivity.
						if (response.getString("errorCode").equals("201")) {
							ToastUtil.show(activity, "登录状态过期，请重新登录");
                            SharedPreferences.Editor editor = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                            editor.clear();
                            editor.commit();
                            globalVar.setUserCode("");
                            globalVar.setLoginInfo(null);
                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
							ToastUtil.show(activity, response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after every branch above, including after a caught JSONException, so the
				// loading indicator is always removed once a response arrives.
				globalVar.dismissProgress();
				
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(activity,
						"网络错误，登录失败！", Toast.LENGTH_SHORT).show();
				globalVar.dismissProgress();
			}
		}, req);
		
		// Uses the static shared queue on SystemGlobalVar, not the activity's own requestQueue.
		SystemGlobalVar.requestQueue.add(postReq);
	}
	
	/**
	 * 补缴金额对话框
	 */
	private void showSupplementDialog(String orderNum, String money) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("请确认");
		builder.setCancelable(false);

		// Custom dialog layout; since the dialog is not cancelable, only the cancel and confirm
		// buttons close it.
		View dialogView = View.inflate(this, R.layout.dialog_allinone_bujiao, null);
		TextView tv_money = (TextView) dialogView.findViewById(R.id.tv_money);
		TextView tv_cancel = (TextView) dialogView.findViewById(R.id.sercurity_tv_cancel);
		TextView tv_positive = (TextView) dialogView.findViewById(R.id.sercurity_tv_positive);
		tv_money.setText("补交金额：" + money + "元");

		final ImageView iv_weixinChoice = (ImageView) dialogView.findViewById(R.id.iv_weixin_choice);
		final RelativeLayout rl_weixinLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_weixinpay);
		final ImageView iv_alipayChoice = (ImageView) dialogView.findViewById(R.id.iv_alipay_choice);
		final RelativeLayout rl_alipayLayout = (RelativeLayout) dialogView.findViewById(R.id.rl_alipay);
		final ImageView iv_weixinLogo = (ImageView) dialogView.findViewById(R.id.iv_weixin_logo);
		final ImageView iv_alipayLogo = (ImageView) dialogView.findViewById(R.id.iv_alipay_logo);
		final TextView tv_weixin = (TextView) dialogView.findViewById(R.id.tv_weixin);
		final TextView tv_alipay = (TextView) dialogView.findViewById(R.id.tv_alipay);
		// Choosing WeChat sets payType "1" and swaps both options' backgrounds, icons and text
		// colors so only WeChat looks selected.
		rl_weixinLayout.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View arg0) {
				payType = "1";
				rl_weixinLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_weixin);
				iv_weixinLogo.setImageResource(R.drawable.icon_weixinpay);
				tv_weixin.setTextColor(getResources().getColor(R.color.white));
				iv_weixinChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);
				rl_alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
				iv_alipayLogo.setImageResource(R.drawable.icon_alipay);
				tv_alipay.setTextColor(getResources().getColor(R.color.lightBlue));
				iv_alipayChoice.setImageResource(R.drawable.icon_iccard_weixuan);
			}
		});
		// Mirror of the WeChat handler: sets payType "2" and marks Alipay as the selected option.
		rl_alipayLayout.setOnClickListener(new OnClickListener() {
			@SuppressLint("ResourceAsColor")
			@Override
			public void onClick(View arg0) {
				payType = "2";
				rl_weixinLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_pay_weixuan);
				iv_weixinLogo.setImageResource(R.drawable.icon_weixin_weixuan);
				tv_weixin.setTextColor(getResources().getColor(R.color.greena_weixin));
				iv_weixinChoice.setImageResource(R.drawable.icon_iccard_weixuan);
				rl_alipayLayout.setBackgroundResource(R.drawable.bt_iccardrecharge_alipay);
				iv_alipayLogo.setImageResource(R.drawable.icon_alipay_white);
				tv_alipay.setTextColor(getResources().getColor(R.color.white));
				iv_alipayChoice.setImageResource(R.drawable.icon_iccard_xuanzhong);
			}
		});
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				payType = "";
			}
		});
		tv_positive.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a selection the dialog stays open and only a toast is shown.
				if (TextUtils.isEmpty(payType)) {
					Toast.makeText(activity, "请选择支付方式", Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				payOrder(orderNum);
            }
		});
		
		builder.setView(dialogView);
		dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * 补缴金额
	 */
	private void payOrder(String orderNum) {
		// Any payType other than "1" or "2" does nothing here.
		if (payType.equals("1")) {	//微信支付
			payByWeixin(orderNum);
		} else if (payType.equals("2")) {	//支付宝支付
			payByAlipay(orderNum);
		}
	}
	
	/**
	 * 微信支付　APP
	 */
	private void payByWeixin(String orderNum) {
		globalVar.showLoading(this);
		
		Map<String, String> msgMap = new HashMap<String, String>();
		
		Map<String, String> req = new HashMap<String, String>();

		try {
			String aesKey = UUID.randomUUID().toString().replaceAll("-", "")
					.substring(0, 16);
			String realData;
			String encryptKey;
			String publicKey = ApiConfig.publicKey;
			encryptKey = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(publicKey)));
			msgMap.put("code", globalVar.getUserCode());
			msgMap.put("type", ApiConfig.appType);
			msgMap.put("orderNumber", orderNum);
			// The server code for WeChat is "0", while the dialog uses "1".
			msgMap.put("payType", "0");
			realData = new Gson().toJson(msgMap);
			realData = AES.encrypt(realData, aesKey);
			req.put("data", realData);
			req.put("key", encryptKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url = ApiConfig.baseUrl + "app/yikatongOrder/yikatongPaymentOrder.do";
		JsonPostRequest postReq = new JsonPostRequest(url, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getBoolean("success")) {
						// "obj" holds the prepay fields, which are copied one by one into a PayReq
						// signed by the server.
						JSONObject res = response.getJSONObject("obj");
						wxApi = WXAPIFactory.createWXAPI(activity, null);
						wxApi.registerApp(ApiConfig.wxAppId);
						PayReq request = new PayReq();
						request.appId = ApiConfig.wxAppId;
						request.partnerId = res.getString("partnerid");
						request.prepayId = res.getString("prepayid");
						request.packageValue = res.getString("package");
						request.nonceStr = res.getString("noncestr");
						request.timeStamp = res.getString("timestamp");
						request.sign = res.getString("sign");
						// The activity is finished only when sendReq reports that the request was
						// handed off; the payment outcome is not handled here.
						if (wxApi.sendReq(request)) {
							activity.finish();
						}
					} else if (!response.getBoolean("success")) {
						if (response.getString("errorCode").equals("201")) {
							ToastUtil.show(activity, "登录状态过期，请重新登录");
                            SharedPreferences.Editor editor = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE).edit();
                            editor.clear();
                            editor.commit();
                            globalVar.setUserCode("");
                            globalVar.setLoginInfo(null);
                            WebStorage.getInstance().deleteAllData();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("act_from", "UserSettings");
                            startActivity(intent);
                        } else {
							ToastUtil.show(activity, response.getString("msg"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				globalVar.dismissProgress();
				
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Toast.makeText(activity,
						"网络错误，登录失败！", Toast.LENGTH_SHORT).show();
				globalVar.dismissProgress();
			}
		}, req);
		
		SystemGlobalVar.requestQueue.add(postReq);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					// msg.obj is the result map that payV2 returned, wrapped in PayResult to read
					// its status and result fields.
					PayResult payResult = new PayResult((Map<String, String>) msg.obj);
					String resultInfo = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为9000则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						ToastUtil.show(activity, "支付成功");
						//延迟关闭
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								finish();
							}
						}, 1200);
					} else {
						ToastUtil.show(activity, "支付失败");
					}
					break;
				}
				default:
					break;
			}
		};
	};
	
	@Override
	public void onClick(View v) {
		// Only the back button registers this activity as its listener, so only that id is
		// checked.
		if (v.getId() == R.id.fanhui) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		binding = AgedmanRecordBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		
		initViews();
		// cardNo is read after initViews and before loadOrders, which sends it as the "cardNo"
		// parameter.
		cardNo = getIntent().getStringExtra("cardNo");
		loadOrders();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	/**
	 * Renders orders directly, so getCount and getItem always match what loadOrders has appended
	 * so far.
	 */
	class RecordAdapter extends BaseAdapter {
		
		@Override
		public Map<String, String> getItem(int position) {
			return orders.get(position);
		}
		
		@Override
		public int getCount() {
			return orders.size();
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RecordItemBinding item;
			// A recycled row keeps its binding in the view tag, which avoids inflating a new
			// layout for every row.
			if (convertView != null) {
				item = (RecordItemBinding) convertView.getTag();
			} else {
				item = RecordItemBinding.inflate(LayoutInflater.from(activity));
				convertView = item.getRoot();
				convertView.setTag(item);
			}
			item.tvLineNum.setText(getItem(position).get("lineNum"));
			item.tvCreateTime.setText(getItem(position).get("createTime"));
			// Amounts are shown in gray with a minus sign, so an amount of "3.00" displays as
			// "-3.00".
			item.tvAmount.setTextColor(Color.parseColor("#ff999999"));
			item.tvAmount.setText("-" + getItem(position).get("amount"));

			// Rows with status "2" get a supplement button; the else branch hides it explicitly
			// because a recycled row may still show the button from an earlier position.
			if (getItem(position).get("status").equals("2")) {
				item.btnSupplement.setVisibility(View.VISIBLE);
				item.btnSupplement.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Looks up the order number and amount at click time using the position
						// captured for this row.
						showSupplementDialog(getItem(position).get("orderNumber"), getItem(position).get("amount"));
					}
				});
			} else {
				item.btnSupplement.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
