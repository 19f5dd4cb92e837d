/*
 * Lists the user's system messages fetched from the server and opens a detail screen for the one
 * tapped. onCreate sets the layout and calls initViews, which wires the back control and row
 * clicks, then starts loadMessages. Its Volley callback parses body.page.list into msgList, the
 * shared list of maps that MsgListAdapter renders. A row click copies that map's id, title and
 * date into an Intent for NewsDetailActivity, marks the row read locally and on the server through
 * markAsRead, refreshes the list, then starts the detail screen.
 */
package com.fenlazo.intercitybus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonPostRequest;

import config.ApiConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 */
public class MyMsg2Activity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Supplies the session code appended to each URL and the progress dialog; requests go through
     * the static SystemGlobalVar.requestQueue.
     */
    SystemGlobalVar globalVar = SystemGlobalVar.getInstance();

    ListView listView;
    MyMsg2Activity.MsgListAdapter adapter = new MyMsg2Activity.MsgListAdapter();
    /**
     * msgList is the adapter's only data source; after changing it, call setAdapter or
     * notifyDataSetChanged so the ListView repaints.
     */
    List<Map<String, Object>> msgList = new ArrayList<>();
    /**
     * Assigned in initViews before any request is queued, because the Toast and finish calls in
     * the callbacks read it.
     */
    MyMsg2Activity context;

    private void initViews() {
        listView = (ListView) findViewById(R.id.chat_list);
        context = this;

        //配置活动标题
        TextView tvTitle = (TextView)findViewById(R.id.tv_title);
        tvTitle.setText("系统消息");

        //配置返回控件
        ImageView back = (ImageView)findViewById(R.id.fanhui);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);

        listView.setOnItemClickListener(this);

        //加载数据
        loadMessages(true);
    }

    /**
     * 获取系统消息
     */
    private void loadMessages(final boolean isFirstInit) {
        // listApp is sent with no parameters.
        Map<String, String> paramMap = new HashMap<>();
        String url = ApiConfig.baseUrl + "a/hekasend/hekaSend/listApp;JSESSIONID="
                + globalVar.getUserCode();
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Expects body.page.list; a missing key or field throws JSONException, which
                    // is only printed, so rows parsed before the failure stay in msgList while the
                    // adapter is never attached on a first load.
                    JSONArray jsonArray = jsonObject.getJSONObject("body").getJSONObject("page").getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        Map<String, Object> msgMap = new HashMap<>();
                        msgMap.put("status", object.getString("status"));
                        msgMap.put("id", object.getString("id"));
                        msgMap.put("add_date", object.getString("createDate"));
                        // The row title comes from the nested hekaId object's hekaName field, not
                        // from a top-level field.
                        msgMap.put("title", object.getJSONObject("hekaId").getString("hekaName"));
                        msgMap.put("content", object.getString("content"));
                        // Rows are appended and msgList is never cleared, so a second load adds
                        // the fetched rows after the existing ones.
                        msgList.add(msgMap);
                    }

                    System.out.println(msgList);
                    // The first load attaches the adapter; later loads only notify it, since it is
                    // already attached.
                    if (isFirstInit) {
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, volleyError.toString(), Toast.LENGTH_LONG).show();
                // Shows the Volley error text and dismisses any progress dialog held by globalVar.
                globalVar.dismissProgress();
            }
        }, paramMap);
        SystemGlobalVar.requestQueue.add(request);
    }

    private void markAsRead(int index) {
        Map<String, String> paramMap = new HashMap<>();
        // The id must be read before the request is built; index comes straight from the clicked
        // ListView position.
        paramMap.put("id", msgList.get(index).get("id").toString());
        // The local status changes at once, whatever the update's outcome, so the refresh in
        // onItemClick repaints the row with the read label and colour.
        msgList.get(index).put("status", "已读");

        String url = ApiConfig.baseUrl + "a/hekasend/hekaSend/update;JSESSIONID="
                + globalVar.getUserCode();
        JsonPostRequest request = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // A successful update is only printed; msgList was already changed above.
                System.out.println(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, volleyError.toString(), Toast.LENGTH_LONG).show();
                globalVar.dismissProgress();
            }
        }, paramMap);
        SystemGlobalVar.requestQueue.add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes msgList directly because the list has no header views and getItemId
        // returns the position.
        Intent intent = new Intent(context, NewsDetailActivity.class);
        intent.putExtra("id", msgList.get(position).get("id").toString());
        intent.putExtra("msg_title", msgList.get(position).get("title").toString());
        intent.putExtra("send_date", msgList.get(position).get("add_date").toString());
        // Marking read before notifyDataSetChanged lets the refresh show the new status; the
        // detail screen starts last.
        markAsRead(position);
        adapter.notifyDataSetChanged();
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fanhui) {
            context.finish();
        }
    }

    //以下为生命周期方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_msg_listview);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



    /**
     * 系统消息适配器
     */
    class MsgListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count follows msgList, so an empty or failed load shows no rows.
            return msgList.size();
        }

        @Override
        public Object getItem(int i) {
            return msgList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A recycled row already carries its ViewHolder tag, which saves the three
            // findViewById lookups.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listitem_sys_msg, null);
                viewHolder.statusView = (TextView)convertView.findViewById(R.id.status);
                viewHolder.dateView = (TextView)convertView.findViewById(R.id.add_date);
                viewHolder.titleView = (TextView)convertView.findViewById(R.id.msg_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            viewHolder.statusView.setText(msgList.get(i).get("status").toString());
            int color;
            // A status equal to this read label shows in dark grey 0xFF333333; any other value
            // shows in red 0xFFFF3333.
            if ("已读".equals(msgList.get(i).get("status").toString())) {
                color = 0xFF333333;
            } else {
                color = 0xFFFF3333;
            }
            viewHolder.statusView.setTextColor(color);

            // The casts hold because loadMessages stores every field as a String from getString.
            viewHolder.dateView.setText((String)msgList.get(i).get("add_date"));

            viewHolder.titleView.setText((String)msgList.get(i).get("title"));
            return convertView;
        }

        class ViewHolder {
            public TextView statusView;
            public TextView dateView;
            public TextView titleView;
        }
    }
}
