/*
 * Renders product rows with an image, name, weight, current price, struck-through original price,
 * stock state and a cart counter with add and remove buttons. Cart quantities live in MyApp, keyed
 * by product id. Each bind reads the count from there, and the click handlers change it and then
 * broadcast a cart-change action so that listeners can refresh. Tapping the row opens
 * ProductDetail with the product id. The constructor's type only decides whether the extra
 * hot-sale button shows. setData does not notify, so the caller refreshes.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;
import zaltaren.dashehui.activity.ProductDetail;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.bean.ViewHolder;
import zaltaren.dashehui.utils.Utils;

import java.util.ArrayList;

public class HotSaleAdapter extends BaseAdapter {

    private ArrayList<Product> data;
    private Context context;
    /**
     * Compared with -2 in getView. Any other value hides the hot-sale button.
     */
    private int mType;

    public HotSaleAdapter(Context context,int type) {
        this.context = context;
        mType = type;
    }

    public void setData(ArrayList<Product> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        System.out.append("dddd:"+data.size());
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
        // The first bind of a row inflates the layout and caches every child view in the holder
        // tag. Recycled rows skip these lookups.
        if(null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_hot_sale,null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.hotsale_img);
            holder.name = (TextView) convertView.findViewById(R.id.hotsale_title);
            holder.state = (TextView) convertView.findViewById(R.id.hotsale_weight1);
            holder.price = (TextView) convertView.findViewById(R.id.hotsale_price);
            holder.orgPrice = (TextView) convertView.findViewById(R.id.hotsale_org_price);
            holder.delBtn = (ImageView) convertView.findViewById(R.id.hotsale_del);
            holder.addBtn = (ImageView) convertView.findViewById(R.id.hotsale_add);
            holder.amount = (TextView) convertView.findViewById(R.id.hotsale_amount);
            holder.view = (LinearLayout) convertView.findViewById(R.id.hot_sale_item);
            holder.empty = convertView.findViewById(R.id.hotsale_empty_stock);
            holder.hotSaleBtn = (Button) convertView.findViewById(R.id.hot_sale_but);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Product product = data.get(position);
        final int pid = product.getId();

        // Set on every bind because a recycled row may come from any position.
        if (mType == -2){
            holder.hotSaleBtn.setVisibility(View.VISIBLE);
        }else {
            holder.hotSaleBtn.setVisibility(View.GONE);
        }

        Utils.showImages(context,holder.img,product.getImg());
        holder.name.setText(product.getName());
        System.out.append("dfd:"+product.getWeight()+"list:"+product);
        holder.state.setText(product.getWeight());
        final double orgPrice = product.getOrgPrice();
        double price = product.getPrice();
        holder.orgPrice.setText("¥ "+ String.format("%.2f",orgPrice));
        holder.orgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.price.setText("¥ "+ String.format("%.2f",price));
        // This is an exact double comparison. The original price is hidden only when both values
        // are identical, and INVISIBLE keeps its space so the row layout does not shift. For
        // example, 9.9 against 9.9 hides it, while 9.9 against 8.8 shows 9.90 struck through.
        if(orgPrice == price) {
            holder.orgPrice.setVisibility(View.INVISIBLE);
        } else {
            holder.orgPrice.setVisibility(View.VISIBLE);
        }
        // getAmount also sets the visibility of the counter and the remove button, so a row whose
        // count is 0 hides both.
        int amount = getAmount(holder,pid);
        holder.amount.setText(amount+"");
        // A stock below 1, such as 0, shows the out-of-stock marker.
        if(product.getStock() < 1) {
            holder.empty.setVisibility(View.VISIBLE);
        } else {
            holder.empty.setVisibility(View.GONE);
        }
        // Listeners are replaced on every bind and capture this position's product, pid and
        // holder, so a recycled row acts on the product it currently shows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ProductDetail.class);
                intent.putExtra("pid",product.getId());
                context.startActivity(intent);
            }
        });
        final ViewHolder finalHolder = holder;
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrements the stored count, then reads it back. For example, 1 becomes 0, so
                // the entry is deleted and the counter and remove button are hidden.
                int amount = MyApp.getItemNum(pid);
                MyApp.updateItem(pid,amount-1);
                amount = MyApp.getItemNum(pid);
                if(amount == 0) {
                    MyApp.deleteItem(pid);
                    finalHolder.delBtn.setVisibility(View.INVISIBLE);
                    finalHolder.amount.setVisibility(View.INVISIBLE);
                } else {
                    finalHolder.amount.setText(amount+"");
                }
                // Sent after every remove tap so that receivers of the cart-change action can
                // reread MyApp.
                Intent intent = new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE");
                context.sendBroadcast(intent);
            }
        });
        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount = MyApp.getItemNum(pid);
                // The first add inserts a cart entry with quantity 1 when there is stock. Later adds
                // need amount + 1 <= stock, e.g. with stock 3 and amount 3 only the toast shows.
                if(amount == 0 && product.getStock() > 0) {
                    MyApp.insertItem(new Product(pid,product.getName(),product.getPrice(),1,product.getStock()));
                    finalHolder.delBtn.setVisibility(View.VISIBLE);
                    finalHolder.amount.setVisibility(View.VISIBLE);
                    finalHolder.amount.setText("1");
                } else if(amount + 1 <= product.getStock()){
                    MyApp.updateItem(pid,amount+1);
                    finalHolder.amount.setText((amount+1)+"");
                } else {
                    Toast.makeText(context, "库存不足", Toast.LENGTH_LONG).show();
                }
                // Sent even when the stock toast showed and the cart did not change.
                Intent intent = new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE");
                context.sendBroadcast(intent);
            }
        });

        return convertView;
    }

    /**
     * Reads the cart count for pid from MyApp and matches the counter and remove-button visibility
     * to it: hidden at 0, shown otherwise. The count is returned for the counter text.
     */
    private int getAmount(ViewHolder holder, int pid) {
        int amount = MyApp.getItemNum(pid);
        if(amount == 0) {
            holder.amount.setVisibility(View.INVISIBLE);
            holder.delBtn.setVisibility(View.INVISIBLE);
        } else {
            holder.amount.setVisibility(View.VISIBLE);
            holder.delBtn.setVisibility(View.VISIBLE);
        }
        return amount;
    }
}
