/*
 * Shows product rows with an image, name, weight, prices, stock marker and cart controls.
 * Quantities are read from and written to MyApp by product id. After every add or remove tap it
 * broadcasts the cart-change action, and tapping the row opens ProductDetail for that id. Rows are
 * recycled through a ViewHolder stored in the view tag. setData notifies the list, so a call to it
 * alone is enough to redraw.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MarketAdapter extends BaseAdapter {

    private Context context;
    /**
     * Must be set through setData before the list asks for a count, since getCount dereferences
     * it.
     */
    private ArrayList<Product> data;

    public MarketAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<Product> data) {
        this.data = data;
        // Notifying here redraws visible rows with the new products and their current cart counts.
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
        ViewHolder holder = null;
        // Inflation and findViewById run only for a new row. A recycled row takes its cached
        // holder from the tag.
        if(null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_product,null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.pro_img);
            holder.name = (TextView) convertView.findViewById(R.id.pro_name);
            holder.state = (TextView) convertView.findViewById(R.id.pro_weight);
            holder.price = (TextView) convertView.findViewById(R.id.pro_price);
            holder.orgPrice = (TextView) convertView.findViewById(R.id.pro_org_price);
            holder.delBtn = (ImageView) convertView.findViewById(R.id.pro_del);
            holder.addBtn = (ImageView) convertView.findViewById(R.id.pro_add);
            holder.amount = (TextView) convertView.findViewById(R.id.pro_amount);
            holder.view = (LinearLayout) convertView.findViewById(R.id.pro_item);
            holder.empty = convertView.findViewById(R.id.pro_empty_stock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Product product = data.get(position);
        final int pid = product.getId();
        Utils.showImages(context,holder.img,product.getImg());
        holder.name.setText(product.getName());
        holder.state.setText(product.getWeight());
        final double orgPrice = product.getOrgPrice();
        double price = product.getPrice();
        holder.orgPrice.setText("¥ "+ String.format("%.2f",orgPrice));
        // The strike-through is drawn through the TextView's paint, so it stays in place on
        // recycled rows.
        holder.orgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        holder.price.setText("¥ "+ String.format("%.2f",price));
        // Exact equality hides the original price and keeps its space. Any difference, such as
        // 10.00 against 8.50, shows it struck through.
        if(orgPrice == price) {
            holder.orgPrice.setVisibility(View.INVISIBLE);
        } else {
            holder.orgPrice.setVisibility(View.VISIBLE);
        }
        // Also hides the counter and remove button when the cart holds none of this product.
        int amount = getAmount(holder,pid);
        holder.amount.setText(amount+"");
        // Products with zero or negative stock show the out-of-stock marker.
        if(product.getStock() < 1) {
            holder.empty.setVisibility(View.VISIBLE);
        } else {
            holder.empty.setVisibility(View.GONE);
        }
        // Replaced on each bind so that the click always opens the product this row now shows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,ProductDetail.class);
                intent.putExtra("pid",product.getId());
                context.startActivity(intent);
            }
        });
        // A final copy is needed so the anonymous listeners can update this row's views.
        final ViewHolder finalHolder = holder;
        holder.delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes amount - 1 and then rereads the stored count. When it reads 0 the entry
                // is removed and the controls are hidden. For example, 3 becomes 2 and the counter
                // shows 2.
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
                // Lets other parts of the app that listen for this action refresh their cart
                // totals.
                Intent intent = new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE");
                context.sendBroadcast(intent);
            }
        });
        holder.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount = MyApp.getItemNum(pid);
                // The first add creates an entry of 1 when there is stock. Further adds are allowed
                // only while amount + 1 <= stock. Otherwise only the stock toast shows, and nothing
                // changes.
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
                // Broadcast even when the stock toast showed and the count stayed unchanged.
                Intent intent = new Intent().setAction("zaltaren.dashehui.broadcast.CART_CHANGE");
                context.sendBroadcast(intent);
            }
        });

        return convertView;
    }

    /**
     * Returns the cart count stored in MyApp for pid. At 0 it hides the counter and remove button,
     * and otherwise shows them.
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
