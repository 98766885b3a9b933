// Stand-in for the Alipay SDK's PayTask: a billing stand-in. No Alipay, no money: pay() answers
// at once with resultStatus 6001 (not paid), unless a test's own call to setPaidForTest(true)
// made it answer 9000 (paid). It signs and sends nothing.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static boolean paid;

    /** For tests only: true makes later pay() calls answer paid (9000); default false. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
