/*
 * Builds the home screen: an auto-scrolling ad pager, a list of daily recommendations, a hot-sale
 * grid and four shortcut buttons. Loading runs as a chain. onCreateView shows a progress dialog
 * and calls getRecommend, whose success callback fills the pager and the list and then calls
 * getHotSale whether or not parsing succeeded. The callbacks of getHotSale close the dialog and
 * the pull-to-refresh spinner, and a pull-to-refresh restarts the same chain. Both requests carry
 * this fragment as their Volley tag, which onStop uses to cancel them.
 */
package zaltaren.dashehui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dordaza.autoscrollpager.AutoScrollViewPager;

import zaltaren.dashehui.Constant.Constant;
import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.activity.Award;
import zaltaren.dashehui.activity.BannerActivity;
import zaltaren.dashehui.adapter.AdsAdapter;
import zaltaren.dashehui.adapter.HotSaleAdapter;
import zaltaren.dashehui.adapter.RcmdAdapter;
import zaltaren.dashehui.bean.HomeBean;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.listener.ToMarketListener;
import zaltaren.dashehui.listener.VolleyInterface;
import zaltaren.dashehui.net.VolleyRequest;
import zaltaren.dashehui.view.MyGridView;
import zaltaren.dashehui.view.MyListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页主Frag
 */

public class HomeFrag extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private View emptyView;                 //空布局
    private SwipeRefreshLayout refresh;     //下拉刷新控件
    /**
     * Set only in onClick, and only when the hosting activity implements ToMarketListener.
     */
    private ToMarketListener listener;

    private ProgressDialog pd;

    /**
     * 优惠广告滚动条
     */
    private AutoScrollViewPager adPager;
    private ArrayList<HomeBean> adList;
    private AdsAdapter adAdp;

    /**
     * 热门商品展示
     */
    private MyGridView mGrid;
    private ArrayList<Product> hotList;
    private HotSaleAdapter hotAdp;

    /**
     * 今日推荐展示
     */
    private MyListView mList;
    private ArrayList<HomeBean> rcmdList;
    private RcmdAdapter rcmdAdp;
    /**
     * getClass() returns the runtime class, so a subclass would log under its own name.
     */
    private String TAG = getClass().getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_home, null);

        emptyView = view.findViewById(R.id.empty_home);

        //按钮触发事件
        view.findViewById(R.id.home_onsale).setOnClickListener(this);
        view.findViewById(R.id.home_reward).setOnClickListener(this);
        view.findViewById(R.id.home_convert).setOnClickListener(this);
        view.findViewById(R.id.home_market).setOnClickListener(this);

        adPager = (AutoScrollViewPager) view.findViewById(R.id.ad);
        adAdp = new AdsAdapter(getActivity());
        // Auto-scroll and cycling start before the pager has an adapter; setAdapter happens later,
        // in getRecommend's success callback.
        adPager.startAutoScroll();
        adPager.setCycle(true);
        adPager.setFocusable(true);
        adPager.setFocusableInTouchMode(true);
        adPager.requestFocus();
        adPager.hasFocus();

        mGrid = (MyGridView) view.findViewById(R.id.home_grid);
        // This -3 is the same value that getHotSale formats into the hot-sale URL.
        hotAdp = new HotSaleAdapter(getActivity(), -3);

        mList = (MyListView) view.findViewById(R.id.home_list);
        rcmdAdp = new RcmdAdapter(getActivity());
        // Only the recommendation list gets an item listener; its taps are handled by onItemClick
        // below.
        mList.setOnItemClickListener(this);

        refresh = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refresh.setOnRefreshListener(this);
        // Shown once each time the view is created; a pull-to-refresh does not show it again.
        pd = ProgressDialog.show(getActivity(), null, "努力加载中···");
        getRecommend();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home_reward:      //有奖活动
                getActivity().startActivity(new Intent(getActivity(), Award.class));
                break;
            case R.id.home_onsale:      //特价优惠
                getActivity().startActivity(new Intent(getActivity(), BannerActivity.class).putExtra("type", -2));
                break;
            case R.id.home_convert:     //积分兑换
                getActivity().startActivity(new Intent(getActivity(), BannerActivity.class).putExtra("type", -3));
                break;
            case R.id.home_market:      //到超市去逛
                // The host is checked on every tap, and when it implements ToMarketListener the
                // tap is passed on to its toMarket.
                if (getActivity() instanceof ToMarketListener) {
                    listener = (ToMarketListener) getActivity();
                }
                listener.toMarket();
                break;
        }
    }

    //获取今日推荐与广告页信息
    private void getRecommend() {
        // Appends the merchant id as a query parameter; with merId "12" the path ends in
        // "?mer_id=12".
        final String path = String.format(Constant.GET_RECOMMEND + "?mer_id=%s", MyApp.getMerId());
        // Tagged with this fragment, so onStop cancels its own requests and not a newer HomeFrag's.
        VolleyRequest.getJson(getActivity(), path, HomeFrag.this, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Log.e(TAG, "list:" + json);
                    // When ret is anything other than 1, the pager and list stay unchanged, but
                    // control still falls through to getHotSale.
                    if (json.getInt("ret") == 1) {
                        // New lists replace the old ones on each successful load, so a refresh
                        // does not append duplicates.
                        rcmdList = new ArrayList<>();
                        adList = new ArrayList<>();
                        JSONArray arr = json.getJSONArray("object");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jb = (JSONObject) arr.get(i);
                            int id = jb.getInt("id");
                            String img = jb.getString("image");
                            int type = jb.getInt("type");
                            // Entries of type -1 go to the ad pager and every other type goes to
                            // the recommendation list; for example, types [-1, 5, -1] give two ads
                            // and one recommendation.
                            if (type == -1) {
                                adList.add(new HomeBean(id, img, type)); //广告页
                            } else {
                                rcmdList.add(new HomeBean(id, img, type));
                            }
                        }

                        //显示广告与今日推荐
                        adAdp.setData(adList);
                        adPager.setAdapter(adAdp);
                        rcmdAdp.setData(rcmdList);
                        mList.setAdapter(rcmdAdp);
                    }
                    // Skipped when parsing throws; in that case the dialog is closed by
                    // getHotSale's callbacks.
                    pd.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Reached after both the success path and the parse-failure path, so the hot-sale
                // grid loads and the refresh spinner stops inside getHotSale.
                getHotSale();
            }

            @Override
            public void onError(VolleyError error) {
                // A failed recommendation request ends the chain here, so hot sales are not
                // requested.
                pd.dismiss();
                refresh.setRefreshing(false);
            }
        });
    }

    //获取热门商品信息
    private void getHotSale() {
        final String merId = MyApp.getMerId();
        // The merchant id and -3 fill the format specifiers of HOT_SALE, in that order.
        String path = String.format(Constant.HOT_SALE, merId, -3);
        VolleyRequest.getJson(getActivity(), path, HomeFrag.this, new VolleyInterface() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    if (json.getInt("ret") == 1) {
                        hotList = new ArrayList<>();
                        // Hot-sale items sit under object.goodslist, and each item's image name is
                        // nested inside a product_cover object.
                        JSONObject jo = json.getJSONObject("object");
                        JSONArray arr = jo.getJSONArray("goodslist");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jb = (JSONObject) arr.get(i);
                            int id = jb.getInt("id");
                            String name = jb.getString("product_name");
                            String weight = jb.getString("product_specification");
                            double orgPrice = jb.getDouble("store_orgin_price");
                            double price = jb.getDouble("store_sale_price");
                            int stock = jb.getInt("store_stock");
                            JSONObject coverObj = jb.getJSONObject("product_cover");
                            String img = coverObj.getString("filename");
                            // The Product constructor takes price before orgPrice, the reverse of
                            // the order in which they are read above.
                            hotList.add(new Product(id, img, name, weight, price, orgPrice, stock));
                        }
                        hotAdp.setData(hotList);
                        mGrid.setAdapter(hotAdp);
                    }
                    // These lines run even when ret is not 1, so any response that parses without
                    // a JSONException ends the spinner and dialog and hides the empty layout.
                    refresh.setRefreshing(false);
                    pd.dismiss();
                    emptyView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    // A missing or mistyped key in any item lands here; the grid keeps its
                    // previous adapter data and the empty layout keeps its visibility.
                    refresh.setRefreshing(false);
                    pd.dismiss();
                    Toast.makeText(getActivity(), "数据错误，请重试！", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Ends the chain without a toast; the grid keeps showing whatever it loaded
                // before.
                pd.dismiss();
                refresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the hot-sale grid from the adapter's current data each time the fragment
        // resumes.
        hotAdp.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {      //跳转到今日推荐详情
        Intent intent = new Intent(getActivity(), BannerActivity.class);
        // position indexes rcmdList, which was passed to rcmdAdp during the same load, so row n
        // maps to entry n.
        intent.putExtra("type", rcmdList.get(position).getType());
        intent.putExtra("img", rcmdList.get(position).getImg());
        getActivity().startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Reruns the whole chain, recommendations first and then hot sales.
        getRecommend();
    }

    @Override
    public void onStop() {
        // Dismisses the dialog and cancels this fragment's requests so no callback updates views
        // after the fragment stops.
        if (pd != null) {
            pd.dismiss();
        }
        refresh.setRefreshing(false);
        MyApp.getRequestQueue().cancelAll(this);
        super.onStop();
    }
}
