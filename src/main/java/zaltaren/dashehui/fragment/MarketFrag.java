/*
 * Shows a store's products one category at a time: a RadioGroup of category buttons above a
 * product list with pull-to-refresh. getSortItem fetches the merchant's catalog, creates one radio
 * button per category with its index as the view id, checks the first button and loads its
 * products. Choosing a button or pulling to refresh calls getProductItem with the checked id. That
 * method fetches the same catalog again and lists only the products at that index. Requests are
 * tagged "proSort" and "proList" so that onStop can cancel them.
 */
package zaltaren.dashehui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.VolleyError;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.adapter.MarketAdapter;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超市Frag
 */

public class MarketFrag extends Fragment implements SwipeRefreshLayout.OnRefreshListener, RadioGroup.OnCheckedChangeListener {

    private SwipeRefreshLayout refresh;

    private ArrayList<Product> pList;
    private MarketAdapter proAdp;
    private ListView proList;

    private ProgressDialog pd;

    private RadioGroup sortList;
    private String TAG = getClass().getName();
    /**
     * Kept from onCreateView for getRadioBtn, which inflates category buttons later, inside a
     * network callback.
     */
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.frag_market, null);
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);

        proList = (ListView) view.findViewById(R.id.pro_list);
        sortList = (RadioGroup) view.findViewById(R.id.sort_list);     //大分类列表
        sortList.setOnCheckedChangeListener(this);

        // The footer is added before any adapter is set, which ListView requires on older platform
        // versions.
        View footerView = inflater.inflate(R.layout.footer_view, null);
        proList.addFooterView(footerView);

        refresh.setOnRefreshListener(this);
        proAdp = new MarketAdapter(getActivity());

        // Closed by each callback of getProductItem, by onError or a parse failure in getSortItem,
        // and again in onStop.
        pd = ProgressDialog.show(getActivity(), null, "努力加载中···");

        getSortItem();
        return view;
    }

    //获取大分类目
    private void getSortItem() {
        final String merId = MyApp.getMerId();
        String path = String.format(Constant.GET_PRODUCTS_BY_MER, merId);
        VolleyRequest.getJson(getActivity(), path, "proSort", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json.getInt("ret") == 1) {
                        // Old buttons are removed first, so a repeated load does not stack
                        // duplicate categories.
                        sortList.removeAllViews();
                        JSONArray array = json.getJSONArray("object");
                        for (int i = 0; i < array.length(); i++) {
                            String cateName = ((JSONObject) array.get(i)).getString("category_name");
                            RadioButton rb = getRadioBtn();
                            rb.setText(cateName);
                            // The view id equals the category's index in the object array, so
                            // categories [A, B, C] get ids 0, 1 and 2; onCheckedChanged and
                            // onRefresh pass this id straight to getProductItem as an index.
                            rb.setId(i);
                            sortList.addView(rb, i);
                        }
                        sortList.check(0);
                    }
                    // Called whether or not ret is 1, so on this path the callbacks of
                    // getProductItem are what close the dialog and spinner.
                    getProductItem(0);
                } catch (JSONException e) {
                    pd.dismiss();
                    refresh.setRefreshing(false);
                    Toast.makeText(getActivity(), "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                pd.dismiss();
                refresh.setRefreshing(false);
                Toast.makeText(getActivity(), "连接失败，请重试！", Toast.LENGTH_LONG).show();
            }
        });
    }

    //获取大类下所有商品信息
    public void getProductItem(final int position) {
        final String merId = MyApp.getMerId();
        // Fetches the whole catalog again rather than a single category; position then picks which
        // entry to show.
        String path = String.format(Constant.GET_PRODUCTS_BY_MER, merId);
        VolleyRequest.getJson(getActivity(), path, "proList", new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json.getInt("ret") == 1) {
                        pList = new ArrayList<>();
                        JSONArray array = json.getJSONArray("object");
                        // An index outside the array throws JSONException and goes to the catch
                        // below, which shows the data-error toast.
                        JSONArray arr = ((JSONObject) array.get(position)).getJSONArray("products");
                        for (int j = 0; j < arr.length(); j++) {
                            JSONObject product = (JSONObject) arr.get(j);
                            int id = product.getInt("id");
                            String name = product.getString("product_name");
                            String weight = product.getString("product_specification");
                            // Unlike the home screen's hot-sale data, the image name here is read
                            // straight from each product object.
                            String img = product.getString("filename");
                            int stock = product.getInt("store_stock");
                            double orgPrice = product.getDouble("store_orgin_price");
                            double price = product.getDouble("store_sale_price");
                            pList.add(new Product(id, img, name, weight, price, orgPrice, stock));
                        }
                        // The adapter is set again after each load so that the list shows the new
                        // pList.
                        proAdp.setData(pList);
                        proList.setAdapter(proAdp);
                    }
                    pd.dismiss();
                    refresh.setRefreshing(false);
                } catch (JSONException e) {
                    pd.dismiss();
                    refresh.setRefreshing(false);
                    Toast.makeText(getActivity(), "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                pd.dismiss();
                refresh.setRefreshing(false);
                Toast.makeText(getActivity(), "连接失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private RadioButton getRadioBtn() {
        // Inflated against sortList without attaching it, so RadioGroup layout params apply while
        // the caller chooses the insert position.
        return (RadioButton) inflater.inflate(R.layout.my_radiobutton, sortList, false);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is usable as a category index only because getSortItem gave each button its
        // index as its id.
        getProductItem(checkedId);
    }

    @Override
    public void onRefresh() {
        // Returns -1 when no button is checked, such as before categories load. That index throws
        // JSONException inside getProductItem, which ends the spinner with an error toast.
        getProductItem(sortList.getCheckedRadioButtonId());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the product rows from the adapter's current data whenever the fragment resumes.
        proAdp.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        if (pd != null) {
            pd.dismiss();
        }
        refresh.setRefreshing(false);
        // Volley cancels requests by matching tag, so both string tags used by this fragment's
        // requests are cancelled here.
        MyApp.getRequestQueue().cancelAll("proSort");
        MyApp.getRequestQueue().cancelAll("proList");
        super.onStop();
    }
}
