/*
 * Shows either a list of common problems or the user's messages in an expandable list, chosen by
 * the "type" intent extra. onCreate picks the title, adapter mode and URL, starts the fetch, then
 * shows a progress dialog that the response callbacks dismiss. The response array is split into
 * group entries (title and id, plus create time for messages) and an id-to-content map that the
 * adapter gets alongside them. Expanding or collapsing a group flips the adapter's indicator for
 * it, and back cancels the pending list request by its tag; in message mode a second request marks
 * the messages as read.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.ExpAdapter;
import zaltaren.dashehui.bean.Info;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息列表
 */
public class Information extends Activity implements ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener{

    /**
     * Group entries, in the order of the server's array.
     */
    private ArrayList<Info> parent;
    /**
     * Content keyed by entry id; if two entries share an id, the later content wins.
     */
    private HashMap<String,String> data;
    private int type; //0代表常见问题，1代表消息

    TextView titleTxt;
    ExpandableListView expListView;

    private ExpAdapter adp;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        MyApp.activityList.add(this);
        titleTxt=(TextView)findViewById(R.id.msg_title);
        expListView=(ExpandableListView)findViewById(R.id.problem_list);

        // A missing extra defaults to 0, so only an explicit 1 gives the message screen.
        type=getIntent().getIntExtra("type",0);
        String title= type == 1 ?"我的消息":"常见问题" ;
        titleTxt.setText(title);
        // Created now, but attached to the list only once data has arrived.
        adp=new ExpAdapter(this, type);
        expListView.setOnGroupExpandListener(this);
        expListView.setOnGroupCollapseListener(this);
        String path= type==1?String.format(Constant.GET_MESSAGE,MyApp.getUid()):Constant.GET_PROBLEM;

        getDataList(path);

        // The dialog is created after the request is queued; the callbacks that dismiss it rely on
        // running later than this point.
        pd=ProgressDialog.show(this,null,"努力加载中···");

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        //阅读消息
        if (type==1){
            readMessage();
        }
    }


    private void getDataList(String path){

        VolleyRequest.getJson(Information.this,path,"message",new VolleyInterface(){
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Fresh containers for each response, so a reply replaces earlier data rather than
                // appending to it.
                parent=new ArrayList<Info>();
                data=new HashMap<String,String>();
                try {
                    // Any ret other than 1 shows a no-data toast and leaves the list without an
                    // adapter.
                    if (jsonObject.getInt("ret")==1){
                        JSONArray arr=jsonObject.getJSONArray("object");
                        for (int i=0; i<arr.length();i++) {
                            JSONObject object=(JSONObject)arr.get(i);
                            String title=object.getString("title");
                            String id=object.getString("id");
                            String content=object.getString("content");
                            // Only messages read create_time; a message without it throws and ends
                            // in the data-error branch.
                            if (type == 1) {
                                long time=object.getLong("create_time");
                                parent.add(new Info(title, id,time));
                            } else {
                                parent.add(new Info(title, id));
                            }

                            data.put(id,content);
                        }
                        // The data is handed to the adapter before it is attached, so the list
                        // draws filled on first layout.
                        adp.setData(parent, data);
                        expListView.setAdapter(adp);
                    } else {
                        Toast.makeText(Information.this,"暂无信息！",Toast.LENGTH_LONG).show();
                    }
                    // Both ret outcomes dismiss the dialog here; the catch dismisses it on its own
                    // path.
                    pd.dismiss();
                } catch (JSONException e) {
                    pd.dismiss();
                    Toast.makeText(Information.this, "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                pd.dismiss();
                Toast.makeText(Information.this,"连接失败，请重试！",Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps the adapter's group indicator in step with the list's expand state;
        // onGroupCollapse does the reverse.
        adp.setExpandIndicator(groupPosition,true);

    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        adp.setExpandIndicator(groupPosition,false);
    }

    @Override
    public void onBackPressed() {
        if (pd!=null){
            pd.dismiss();
        }
        // Cancels by the "message" tag used in getDataList; the read request carries a different
        // tag and is not cancelled here.
        MyApp.getRequestQueue().cancelAll("message");
        finish();
    }

    /**
     * Fire-and-forget: both callbacks are empty, so its success or failure never reaches the user.
     */
    private void readMessage(){
        String path=String.format(Constant.MESSAGE_READ,MyApp.getUid());
        VolleyRequest.getJson(Information.this, path, "MESSAGE_READ", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }
}
