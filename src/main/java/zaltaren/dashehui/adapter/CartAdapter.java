/*
 * Shows the cart items held by MyApp with unit price and quantity, and lets each row be
 * decremented or incremented. Each change is written to MyApp first; then the row or list is
 * refreshed, the host is told through OnCartChangedListener, and a CART_CHANGE broadcast is sent.
 * A count that reaches zero deletes the item and reloads the list from MyApp.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.bean.ViewHolder;
import zaltaren.dashehui.listener.OnCartChangedListener;

import java.util.List;

public class CartAdapter extends BaseAdapter {

    private Context context;
    private OnCartChangedListener listener;
    private List<Product> data;

    public CartAdapter(Context context) {
        this.context = context;
        listener= (OnCartChangedListener) context;
        // Loaded once here; the list is fetched again only when an item is removed.
        data= MyApp.getItemList();
    }

    @Override
    public int getCount() {
        // A null list from MyApp shows as an empty cart.
        return data == null ? 0 : data.size();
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
    public View getView( int position, View convertView, ViewGroup parent) {
        View view=convertView;
        ViewHolder holder;
        if(convertView==null){
            view= LayoutInflater.from(context).inflate(R.layout.item_cart, null);
            holder=new ViewHolder();
            holder.name= (TextView) view.findViewById(R.id.cart_product);
            holder.price=(TextView)view. findViewById(R.id.cart_price);
            holder.amount=(TextView)view. findViewById(R.id.cart_amount);
            holder.delBtn=(ImageView)view. findViewById(R.id.cart_del);
            holder.addBtn=(ImageView)view. findViewById(R.id.cart_add);
            view.setTag(holder);
        }else{
            holder= (ViewHolder) view.getTag();
        }

        final Product product=data.get(position);
        final int pid=product.getId();
        holder.name.setText(product.getName());
        // Shows the unit price, not price times quantity.
        holder.price.setText("¥ " + String.format("%.2f", product.getPrice()) + "元");
        holder.amount.setText(MyApp.getItemNum(pid) + "");
        // Captured so the click handlers can update this row's count text without refreshing the
        // whole list.
        final ViewHolder finalHolder=holder;
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement first, then re-read: from 1 the count becomes 0 and the item is
                // deleted, so the row disappears after notifyDataSetChanged.
                MyApp.updateItem(pid, MyApp.getItemNum(pid) - 1);
                //删除后更新界面和价格
                int amount=MyApp.getItemNum(pid);
                if(amount==0){
                    MyApp.deleteItem(pid);
                    //重新获取购物车数据并刷新界面
                    data=MyApp.getItemList();
                    notifyDataSetChanged();
                }else{
                    finalHolder.amount.setText(amount + "");
                }
                listener.onItemAmountChanged();
                //发送CART_CHANGE型的广播
                context.sendBroadcast(new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE"));
            }
        });

        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount=MyApp.getItemNum(pid);
                // Example with stock 5: amount 4 becomes 5, but at amount 5 the toast shows and
                // neither the listener nor the broadcast fires.
                if(amount+1<=product.getStock()){
                    MyApp.updateItem(pid, amount + 1);
                    finalHolder.amount.setText((amount + 1) + "");
                    listener.onItemAmountChanged();
                    context.sendBroadcast(new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE"));
                }else{
                    Toast.makeText(context,"库存不足",Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
