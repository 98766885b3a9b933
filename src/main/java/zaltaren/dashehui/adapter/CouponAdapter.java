/*
 * Binds a list of Coupon objects into rows of the coupon layout, showing the amount, the
 * minimum-order text and the expiry date. setData must run before the list asks for a count,
 * because getCount reads the list directly. setData does not notify, so the caller refreshes the
 * list itself. Rows are recycled through a ViewHolder kept in the view tag, and each bind compares
 * the coupon's expiry with the current clock to choose the normal or the expired look.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zaltaren.dashehui.R;
import zaltaren.dashehui.bean.Coupon;
import zaltaren.dashehui.bean.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CouponAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Set only through setData. getCount, getItem and getView all dereference it, so it must be
     * non-null before the list is shown.
     */
    private ArrayList<Coupon> data;

    public CouponAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<Coupon> data) {
        this.data = data;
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
        ViewHolder holder = null;
        // A new row is inflated once and its child views are cached in the tag. A recycled row
        // reuses that holder, so the findViewById lookups run once per row view.
        if(null == convertView) {
            convertView = inflater.inflate(R.layout.item_coupon,null);
            holder = new ViewHolder();
            holder.price = (TextView) convertView.findViewById(R.id.coupon_money);
            holder.time = (TextView) convertView.findViewById(R.id.coupon_expire);
            holder.state = (TextView) convertView.findViewById(R.id.coupon_minprice);
            holder.item = (RelativeLayout) convertView.findViewById(R.id.coupon_item);
            holder.img = (ImageView) convertView.findViewById(R.id.coupon_overdue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Coupon c = data.get(position);
        holder.price.setText(c.getPrice());
        holder.state.setText("订单满" + c.getMinPrice() + "元即可使用");
        // Coupon time is in seconds and Date takes milliseconds, so for example 1,500,000,000
        // becomes 1,500,000,000,000.
        long longTime = c.getTime()*1000L;
        String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(longTime));
        holder.time.setText("有效期:"+time);
        long currentTime = System.currentTimeMillis();
        // Both branches set the background and the overdue image, so a recycled row never keeps
        // the previous coupon's look. An expiry exactly equal to now still counts as valid.
        if(currentTime > longTime) {
            holder.item.setBackgroundResource(R.mipmap.coupon_used_bg);
            holder.img.setVisibility(View.VISIBLE);
        } else {
            holder.item.setBackgroundResource(R.mipmap.coupon_bg);
            holder.img.setVisibility(View.GONE);
        }

        return convertView;
    }
}
