/*
 * Builds order rows showing the time, a state label, the item count, the total price and a strip
 * of product thumbnails. Tapping a row opens OrderDetail with the order's id. Each getView
 * inflates a fresh row, so the thumbnail strip starts empty and images added for one order never
 * pile onto another's row. setData stores the list and notifies the list to redraw.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zaltaren.dashehui.R;
import zaltaren.dashehui.activity.OrderDetail;
import zaltaren.dashehui.bean.Order;
import zaltaren.dashehui.bean.ViewHolder;
import zaltaren.dashehui.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class OrderAdapter extends BaseAdapter {

    private Context context;
    private final LayoutInflater inflater;
    /**
     * getCount dereferences it, so setData must come before the list is shown.
     */
    private ArrayList<Order> data;

    public OrderAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<Order> data) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated fresh every time rather than recycled, because image views are appended to
        // order_imgs below.
        convertView = inflater.inflate(R.layout.item_order_list,null);
        ViewHolder holder = new ViewHolder();
        holder.time = (TextView) convertView.findViewById(R.id.order_time);
        holder.state = (TextView) convertView.findViewById(R.id.order_state);
        LinearLayout imgLayout = (LinearLayout) convertView.findViewById(R.id.order_imgs);
        holder.amount = (TextView) convertView.findViewById(R.id.order_amount);
        holder.price = (TextView) convertView.findViewById(R.id.order_price);
        holder.view = (LinearLayout) convertView.findViewById(R.id.order_detial);
        convertView.setTag(holder);
        Order order = data.get(position);
        final String id = order.getId();
        // Order time is in seconds and is multiplied to milliseconds for Date.
        long longTime = order.getTime() * 1000L;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(longTime));
        int state = order.getState();
        String amount = order.getAmount();
        String price = String.format("%.2f",order.getPrice());
        ArrayList<String> imgList = order.getImgs();
        // Adds one thumbnail per image URL in list order. An empty list leaves the strip empty.
        for (String url : imgList) {
            ImageView img = getImageView();
            Utils.showImages(context,img,url);
            imgLayout.addView(img);
        }
        holder.time.setText(time);
        holder.amount.setText("共"+amount+"件商品");
        holder.price.setText("¥"+price+"元");
        holder.state.setText(getState(state));

        // The listener captures this order's id, which OrderDetail receives under the key id.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, OrderDetail.class);
                intent.putExtra("id",id);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Maps state codes 0 to 4 to their labels. Any other code yields the empty string.
     */
    private String getState(int state) {
        String s = "";
        switch (state) {
            case 0:
                s = "待支付";
                break;
            case 1:
                s = "待发货";
                break;
            case 2:
                s = "待收货";
                break;
            case 3:
                s = "已完成";
                break;
            case 4:
                s = "已取消";
                break;
            default:
                break;
        }
        return s;
    }

    private ImageView getImageView() {
        ImageView imageView = new ImageView(context);
        // Converts 150 dp to pixels, so a density of 2.0 gives 300 px. The leftMargin of 10 is raw
        // pixels and is not scaled, and the height fills the strip.
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (150 * density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 10;
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }
}
