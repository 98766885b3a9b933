/*
 * Binds order line items into rows that show the name, the quantity after a × sign, and the price
 * with two decimals between ¥ and 元. Rows recycle a ViewHolder stored in the view tag. setData
 * must run before the list asks for a count, and it does not notify, so the caller refreshes.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zaltaren.dashehui.R;
import zaltaren.dashehui.bean.OrderItem;
import zaltaren.dashehui.bean.ViewHolder;

import java.util.ArrayList;

public class OrderItemAdapter extends BaseAdapter {

    private ArrayList<OrderItem> data;
    /**
     * Taken from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater inflater;

    public OrderItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<OrderItem> data) {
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
        // Only a new row is inflated and has its three text views cached. A recycled row reuses
        // the holder from its tag.
        if(null == convertView) {
            convertView = inflater.inflate(R.layout.item_order_item,null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.pro_name);
            holder.price = (TextView) convertView.findViewById(R.id.pro_price);
            holder.amount = (TextView) convertView.findViewById(R.id.pro_amount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderItem item = data.get(position);
        holder.name.setText(item.getName());
        // A quantity of 3 shows as ×3.
        holder.amount.setText("×" + String.valueOf(item.getAmount()));
        // Formats to two decimals, so for example 12.5 shows as ¥12.50元.
        holder.price.setText("¥"+String.format("%.2f",item.getPrice())+"元");
        return convertView;
    }
}
