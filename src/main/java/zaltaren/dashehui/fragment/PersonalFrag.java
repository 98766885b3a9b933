/*
 * Builds the personal-center screen. It shows the stored phone number, sends taps on eight rows to
 * other activities or the share panel, and marks the messages row when unread messages exist. The
 * unread count is fetched in every onResume under the tag "unRead" and cancelled in onStop, so a
 * reply arriving after onStop is dropped.
 */
package zaltaren.dashehui.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.activity.AddressList;
import zaltaren.dashehui.activity.CouponList;
import zaltaren.dashehui.activity.FeedBack;
import zaltaren.dashehui.activity.Information;
import zaltaren.dashehui.activity.OrderList;
import zaltaren.dashehui.activity.Settings;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心Frag
 */
public class PersonalFrag extends Fragment implements View.OnClickListener {

    private TextView infoTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's XML layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.frag_personal, null);
        ((TextView) view.findViewById(R.id.user_phone)).setText(MyApp.getPhoneNum());
        infoTxt = (TextView) view.findViewById(R.id.user_info);
        // Each row id here needs a case in onClick to do anything; a row with no case leaves
        // intent null.
        int[] rows = {R.id.user_order, R.id.user_coupon, R.id.user_info, R.id.user_address,
                R.id.user_share, R.id.user_feedback, R.id.user_problem, R.id.user_setting};
        for (int id : rows) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the share row, which opens its own panel, so only the other rows start an
        // activity.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.user_order:
                intent = new Intent(getActivity(), OrderList.class);
                break;
            case R.id.user_coupon:
                // The type extras set each target screen's mode. CouponList gets 0 here, while
                // PayActivity passes 1. Information gets 1 for this row and 0 for the problem row,
                // and AddressList gets 2.
                intent = new Intent(getActivity(), CouponList.class).putExtra("type", 0);
                break;
            case R.id.user_info:
                intent = new Intent(getActivity(), Information.class).putExtra("type", 1);
                break;
            case R.id.user_address:
                intent = new Intent(getActivity(), AddressList.class).putExtra("type", 2);
                break;
            case R.id.user_share:
                // The share text takes the app name from its string resource; MyApp.mController
                // must be set up before this row is tapped.
                MyApp.mController.setShareContent("我在用" + getString(R.string.app_name)
                        + "购物，附近超市的商品送货上门，快来试试吧！");
                MyApp.mController.openShare(getActivity(), false);
                break;
            case R.id.user_feedback:
                intent = new Intent(getActivity(), FeedBack.class);
                break;
            case R.id.user_problem:
                intent = new Intent(getActivity(), Information.class).putExtra("type", 0);
                break;
            case R.id.user_setting:
                intent = new Intent(getActivity(), Settings.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * 有未读消息时在"我的消息"右侧显示标记
     */
    private void getUnRead() {
        // MESSAGE_UNREAD is a format template filled with the current user id.
        String path = String.format(Constant.MESSAGE_UNREAD, MyApp.getUid());
        // The tag "unRead" lets onStop cancel this request.
        VolleyRequest.getJson(getActivity(), path, "unRead", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // The mark shows only when ret is 1 and object is above 0. E.g. ret 1 with
                    // object 3 shows it, and object 0 clears it.
                    boolean unRead = json.getInt("ret") == 1 && json.getInt("object") > 0;
                    Drawable mark = null;
                    if (unRead) {
                        // setCompoundDrawables does not size the drawable, so bounds are set to
                        // its intrinsic size; otherwise it would draw with zero size.
                        mark = getResources().getDrawable(R.mipmap.new_info);
                        mark.setBounds(0, 0, mark.getIntrinsicWidth(), mark.getIntrinsicHeight());
                    }
                    // Keeps the left, top and bottom drawables and replaces only the right one, so
                    // passing null removes an earlier mark.
                    Drawable[] d = infoTxt.getCompoundDrawables();
                    infoTxt.setCompoundDrawables(d[0], d[1], mark, d[3]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Errors leave the row as it was.
            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the fragment returns, so a message read elsewhere clears the mark.
        getUnRead();
    }

    @Override
    public void onStop() {
        MyApp.getRequestQueue().cancelAll("unRead");
        super.onStop();
    }
}
