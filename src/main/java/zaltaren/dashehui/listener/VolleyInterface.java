/*
 * Receives one request's parsed JSON reply or its Volley error.
 */
package zaltaren.dashehui.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * 网络请求回调
 */
public interface VolleyInterface {

    void onSuccess(JSONObject jsonObject);

    void onError(VolleyError error);
}
