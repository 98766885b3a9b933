/*
 * Wraps a Volley GET that expects a JSON object. Success and error go to one VolleyInterface, and
 * the request is queued on the app-wide queue.
 */
package zaltaren.dashehui.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.listener.VolleyInterface;

/**
 * 网络请求封装：GET请求JSON，以tag标记以便取消
 */
public class VolleyRequest {

    public static void getJson(Context ctx, String url, Object tag, final VolleyInterface vif) {
        // The cast on null selects the JSONObject constructor; a GET sends no body.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        vif.onSuccess(jsonObject);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        vif.onError(error);
                    }
                });
        // The tag lets callers drop pending requests with getRequestQueue().cancelAll(tag), as the
        // screens do with their own tags.
        request.setTag(tag);
        MyApp.getRequestQueue().add(request);
    }
}
