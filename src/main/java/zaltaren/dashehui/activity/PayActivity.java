/*
 * Pays for one order passed in by its id. onCreate loads the order code and total from the server,
 * then the user may pick a coupon and a pay method, and the pay button hands the order to WeChat
 * or Alipay. A successful result from either provider ends in payDone, which reports the order,
 * coupon and pay type to the server and closes the screen. The fields orderCode, sumMoney, cash,
 * couId, couCode and payType carry state between these steps. orderCode stays null until the order
 * load succeeds.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.utils.ViewUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面：显示订单编号和金额，可选优惠券，微信或支付宝支付
 */
public class PayActivity extends Activity implements View.OnClickListener, IWXAPIEventHandler {

    /**
     * payType is sent as-is in the ORDER_PAYED request, so these values must match the codes the
     * server expects.
     */
    private static final int PAY_WEIXIN = 2;
    private static final int PAY_ZFB = 3; //订单详情中3为支付宝支付

    TextView orderCodeTxt, orderMoneyTxt, couponTxt, cashTxt;
    ImageView wxImg, zfbImg;
    Button payBtn;

    private String orderId;
    private String orderCode;
    private double sumMoney; //订单金额
    /**
     * Starts equal to sumMoney and drops by a chosen coupon's price, never below 0.
     */
    private double cash; //实付金额
    /**
     * Empty until a coupon is chosen; payDone sends them either way.
     */
    private String couId = "";
    private String couCode = "";
    private int payType = PAY_WEIXIN;
    private IWXAPI api;
    /**
     * Shared progress dialog. The order load and payDone each create a new one, and callbacks and
     * onBackPressed dismiss whichever is current.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        MyApp.activityList.add(this);
        orderId = getIntent().getStringExtra("orderId");

        orderCodeTxt = (TextView) findViewById(R.id.order_code);
        orderMoneyTxt = (TextView) findViewById(R.id.order_money);
        couponTxt = (TextView) findViewById(R.id.coupon_choosed);
        cashTxt = (TextView) findViewById(R.id.cash);
        wxImg = (ImageView) findViewById(R.id.pay_by_weixin);
        zfbImg = (ImageView) findViewById(R.id.pay_by_zfb);
        payBtn = (Button) findViewById(R.id.pay_btn);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.choose_coupon).setOnClickListener(this);
        wxImg.setOnClickListener(this);
        zfbImg.setOnClickListener(this);
        payBtn.setOnClickListener(this);
        // Must come after the ImageViews are found, because setPayType sets their images.
        setPayType(PAY_WEIXIN);

        api = WXAPIFactory.createWXAPI(this, Constant.APP_ID);
        api.registerApp(Constant.APP_ID);
        // Lets the WeChat SDK dispatch any request or response carried in the starting intent to
        // onReq or onResp.
        api.handleIntent(getIntent(), this);

        // Stays up until a getOrder callback dismisses it.
        pd = ProgressDialog.show(this, null, "努力加载中···");
        getOrder();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.choose_coupon:
                Intent intent = new Intent(this, CouponList.class);
                // Type 1 and sumMoney go to CouponList; the chosen coupon comes back in
                // onActivityResult.
                intent.putExtra("type", 1);
                intent.putExtra("sumMoney", sumMoney);
                startActivityForResult(intent, 0);
                break;
            case R.id.pay_by_weixin:
                setPayType(PAY_WEIXIN);
                break;
            case R.id.pay_by_zfb:
                setPayType(PAY_ZFB);
                break;
            case R.id.pay_btn:
                // orderCode is null until getOrder succeeds, so taps before then, or after a
                // failed load, do nothing.
                if (orderCode == null) {
                    return;
                }
                if (payType == PAY_WEIXIN) {
                    payByWeixin();
                } else {
                    payByZfb();
                }
                break;
        }
    }

    private void setPayType(int type) {
        payType = type;
        wxImg.setImageResource(type == PAY_WEIXIN ? R.mipmap.pay_wx_selected : R.mipmap.pay_wx_nor);
        zfbImg.setImageResource(type == PAY_ZFB ? R.mipmap.pay_zfb_selected : R.mipmap.pay_zfb_normal);
    }

    /**
     * 获取订单信息
     */
    private void getOrder() {
        // The tag "payOrder" is the one onBackPressed cancels, so leaving the screen drops a
        // pending load.
        String path = String.format(Constant.GET_ORDER_ITEM, orderId);
        VolleyRequest.getJson(this, path, "payOrder", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                pd.dismiss();
                try {
                    // ret 1 marks success. Otherwise the server's info message is shown and
                    // orderCode stays null.
                    if (jsonObject.getInt("ret") == 1) {
                        JSONObject obj = jsonObject.getJSONObject("object");
                        orderCode = obj.getString("order_code");
                        sumMoney = obj.getDouble("total_price");
                        // cash resets to the full total; a coupon chosen later lowers it in
                        // onActivityResult.
                        cash = sumMoney;
                        orderCodeTxt.setText(orderCode);
                        // Amounts are shown with two decimals, e.g. 12.5 becomes ￥12.50.
                        orderMoneyTxt.setText("￥" + String.format("%.2f", sumMoney));
                        cashTxt.setText("￥" + String.format("%.2f", cash));
                        //只有待支付的订单可以付款
                        payBtn.setEnabled(obj.getInt("order_status") == 0);
                    } else {
                        Toast.makeText(PayActivity.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(PayActivity.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //CouponList选择优惠券后返回
        if (resultCode == RESULT_OK && data != null) {
            couId = data.getStringExtra("id");
            couCode = data.getStringExtra("code");
            String price = data.getStringExtra("price");
            couponTxt.setText(data.getStringExtra("title"));
            // Example: a 30.00 total with a 5 coupon gives cash 25.00, and a 50 coupon on the same
            // order gives 0, not -20. price must parse as a number, or Double.valueOf throws.
            cash = Math.max(0, sumMoney - Double.valueOf(price));
            cashTxt.setText("￥" + String.format("%.2f", cash));
            // The coupon is reported to the server at once, before payment.
            useCoupon(price);
        }
    }

    /**
     * 使用优惠券结算订单
     */
    private void useCoupon(String price) {
        // Template arguments in order: order id, coupon id, coupon price as returned, then the
        // total and the cash to two decimals.
        String path = String.format(Constant.USE_COUPON,
                orderId, couId, price, String.format("%.2f", sumMoney), String.format("%.2f", cash));
        // Shares the "payOrder" tag, so onBackPressed cancels this request too.
        VolleyRequest.getJson(this, path, "payOrder", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Only failure is reported; on success the screen already shows the new cash.
                    if (jsonObject.getInt("ret") != 1) {
                        Toast.makeText(PayActivity.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Toast.makeText(PayActivity.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 微信支付：没有预支付单和密钥，请求不签名
     */
    private void payByWeixin() {
        // Builds the WeChat pay request from app-wide constants, a fresh nonce and a timestamp in
        // whole seconds (e.g. 123456789 ms gives 123456).
        PayReq req = new PayReq();
        req.appId = Constant.APP_ID;
        req.partnerId = Constant.MCH_ID;
        req.packageValue = "Sign=WXPay";
        req.nonceStr = String.valueOf(System.nanoTime());
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        api.sendReq(req);
    }

    /**
     * Incoming requests are ignored; only responses matter here.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // errCode 0 counts as paid and -2 as cancelled; any other code shows the failure dialog.
        if (resp.errCode == 0) {
            payDone();
        } else if (resp.errCode == -2) {
            ViewUtil.showInfoWindow(this, "提示", "支付已取消", "好的");
        } else {
            ViewUtil.showInfoWindow(this, "提示", "支付失败!", "好的");
        }
    }

    /**
     * 支付宝支付：订单信息不签名，在子线程中调用
     */
    private void payByZfb() {
        // Builds key="value" pairs joined by &. total_fee uses cash, so a chosen coupon lowers the
        // charged amount.
        final String orderInfo = "partner=\"" + Constant.PARTNER + "\"&seller_id=\"" + Constant.SELLER
                + "\"&out_trade_no=\"" + orderCode + "\"&subject=\"订单" + orderCode
                + "\"&total_fee=\"" + String.format("%.2f", cash) + "\"";
        // PayTask.pay blocks, so it runs on a new thread, and its result is passed back to the UI
        // thread before any dialog or network call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(PayActivity.this).pay(orderInfo, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the leading status is checked: 9000 leads to payDone, 6001 to the
                        // cancelled dialog, and anything else to the failure dialog.
                        if (result.startsWith("resultStatus={9000}")) {
                            payDone();
                        } else if (result.startsWith("resultStatus={6001}")) {
                            ViewUtil.showInfoWindow(PayActivity.this, "提示", "支付已取消", "好的");
                        } else {
                            ViewUtil.showInfoWindow(PayActivity.this, "提示", "支付失败!", "好的");
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 支付成功，通知服务器完成订单
     */
    private void payDone() {
        // Reassigns pd, so onBackPressed dismisses this dialog rather than the earlier loading
        // one.
        pd = ProgressDialog.show(this, null, "正在完成订单···");
        // Starts as the raw code, so if UTF-8 encoding throws, the request still goes out
        // unencoded.
        String code = couCode;
        try {
            code = URLEncoder.encode(couCode, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Arguments in order: order id, coupon id, encoded coupon code, user id, pay type (2 or
        // 3).
        String path = String.format(Constant.ORDER_PAYED,
                orderId, couId, code, MyApp.getUid(), payType);
        // Tagged "payDone", not "payOrder", so onBackPressed does not cancel this request.
        VolleyRequest.getJson(this, path, "payDone", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                pd.dismiss();
                try {
                    // The info text is shown and the screen closes whatever ret is; only a missing
                    // info field keeps it open.
                    Toast.makeText(PayActivity.this, jsonObject.getString("info"), Toast.LENGTH_LONG).show();
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                pd.dismiss();
                Toast.makeText(PayActivity.this, "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Dismisses whichever progress dialog is current, so none is left attached to the
        // finishing activity.
        if (pd != null) {
            pd.dismiss();
        }
        // Cancels pending order-load and coupon requests so their callbacks do not touch the
        // finished screen; the payDone request uses a different tag.
        MyApp.getRequestQueue().cancelAll("payOrder");
        finish();
    }
}
