/*
 * Lists addresses and handles taps according to the screen type passed in. A tap on the edit icon
 * opens EditAddress with the address fields. A tap on the row hands the address back to the host
 * through OnAddressChangedListener or, from the personal screen, offers to make it the default; a
 * long press offers to delete it. Server changes go through setItem, which builds a Volley
 * request, and showDialog, which queues it only when the user confirms; on a response the host is
 * asked to reload its addresses.
 */
package zaltaren.dashehui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.activity.EditAddress;
import zaltaren.dashehui.bean.Address;
import zaltaren.dashehui.bean.ViewHolder;
import zaltaren.dashehui.listener.OnAddressChangedListener;
import zaltaren.dashehui.utils.ViewUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter {

    private ArrayList<Address> data;
    private RequestQueue rq;
    private LayoutInflater inflater;
    /**
     * One of FROM_HOME, FROM_CART or FROM_PERSONAL; any other value makes row taps do nothing.
     */
    private int addressType;
    private Context context;
    /**
     * Null unless the context implements OnAddressChangedListener; row taps in home or cart mode
     * and every server response call it.
     */
    private OnAddressChangedListener listener;
    private final int FROM_HOME=0;
    private final int FROM_CART=1;
    private final int FROM_PERSONAL=2;

    public AddressAdapter(Context context, int type) {
        this.context = context;
        addressType = type;
        // The app-wide queue from MyApp rather than a new one.
        rq = MyApp.getRequestQueue();
        inflater = LayoutInflater.from(context);
        if (context instanceof OnAddressChangedListener) {
            listener = (OnAddressChangedListener) context;
        }
    }

    /**
     * The list is held by reference, not copied, and the view refreshes at once.
     */
    public void setData(ArrayList<Address> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view=convertView;
        ViewHolder holder;
        // A recycled row reuses its holder, so every listener below is set again on each call to
        // point at the current position's address.
        if(convertView==null){
            view=inflater.inflate(R.layout.item_address,null);
            holder=new ViewHolder();
            holder.name = (TextView)view. findViewById(R.id.name);
            holder.phone = (TextView) view.findViewById(R.id.num);
            holder.address = (TextView) view.findViewById(R.id.address);
            holder.img = (ImageView) view.findViewById(R.id.edit_btn);
            holder.item = (RelativeLayout) view.findViewById(R.id.item_btn);
            view.setTag(holder);
        }else{
            holder= (ViewHolder) view.getTag();
        }
        final Address address=data.get(position);
        holder.name.setText(address.getName());
        holder.phone.setText(address.getPhone());
        // The parts are joined with no separator, so province, city, county, community and street
        // read as one continuous string.
        holder.address.setText(address.getProvince()+address.getCity()+address.getCounty()+address.getCommunity()+address.getAddress());
        //点击编辑图标进入编辑界面
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toEditAddress(address);
            }
        });
        //点击列表项
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home mode returns only city and street, while cart mode also returns id, name
                // and phone.
                switch (addressType){
                    case FROM_HOME:
                        Intent homeIntent=new Intent();
                        homeIntent.putExtra("city",address.getCity());
                        homeIntent.putExtra("address",address.getAddress());
                        listener.setAddressResult(homeIntent);
                        break;
                    case FROM_CART:
                        Intent intent=new Intent();
                        intent.putExtra("id",address.getId());
                        intent.putExtra("name",address.getName());
                        intent.putExtra("phone",address.getPhone());
                        intent.putExtra("city",address.getCity());
                        intent.putExtra("address",address.getAddress());
                        listener.setAddressResult(intent);
                        break;
                    case FROM_PERSONAL:
                        // isDefault is compared with the string "1"; an address that is already
                        // the default only shows a notice and sends no request.
                        if(address.getIsDefault().equals("1")){
                            ViewUtil.showInfoWindow(context, "提示", "当前地址为默认地址!", "好的");
                        }else{
                            String path = String.format("http://203.0.113.1/index.php/Api/Address/upDefaultAddress?address_id=%s&uid=%s", address.getId(), MyApp.getUid());
                            setItem(path, "设为默认地址?", position);
                        }
                        break;
                }
            }
        });
        //长按项删除地址
        holder.item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String path = String.format("http://203.0.113.1/index.php/Api/address/deleteaddress?address_id=%s", address.getId());
                setItem(path, "确认删除?", position);
                // Returning true consumes the long press so the row's click listener does not also
                // fire.
                return true;
            }
        });
        return view;
    }

    /**
     * The request is only created here; it is not sent until showDialog's positive button queues
     * it.
     */
    private void setItem(String path, String info, int position) {
        JsonObjectRequest request = new JsonObjectRequest(path, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                //注意要在这里通知数据源改变才能更新数据！
                listener.refreshAddress();
                try {
                    ViewUtil.showInfoWindow(context, "提示", jsonObject.getString("info"), "好的");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ViewUtil.showInfoWindow(context, "提示", "请求失败,请检查网络!", "好的");
            }
        });
        showDialog(info, request);
    }

    /**
     * The negative listener is empty, so cancelling leaves the request unsent.
     */
    private void showDialog(String info,final JsonObjectRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(info);
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                rq.add(request);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.show();
    }

    /**
     * Extras are looked up by exact key, so renaming any key here, including "detial", needs the
     * same change where EditAddress reads them.
     */
    private void toEditAddress(Address address) {
        Intent intent = new Intent(context, EditAddress.class);
        intent.putExtra("title", "修改地址");
        intent.putExtra("id", address.getId());
        intent.putExtra("name", address.getName());
        intent.putExtra("phone", address.getPhone());
        intent.putExtra("city", address.getCity());
        intent.putExtra("detial", address.getAddress());
        context.startActivity(intent);
    }
}
