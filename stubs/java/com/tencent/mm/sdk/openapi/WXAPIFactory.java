// Stand-in for the WeChat SDK's WXAPIFactory: a billing stand-in. No WeChat app, no money:
// every sendReq is answered later on the main thread by onResp with errCode -2 (not paid) to the
// handler given through handleIntent, unless a test's own call to setPaidForTest(true) made it
// answer errCode 0 (paid).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static boolean paid;

    /** For tests only: true makes later pay requests answer paid (errCode 0); default false. */
    public static void setPaidForTest(boolean paidForTest) {
        paid = paidForTest;
    }

    public static IWXAPI createWXAPI(Context ctx, String appId) {
        return new IWXAPI() {
            private IWXAPIEventHandler handler;

            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler h) {
                handler = h;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                final BaseResp resp = new BaseResp();
                resp.errCode = paid ? 0 : -2;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) handler.onResp(resp);
                    }
                });
                return true;
            }
        };
    }
}
