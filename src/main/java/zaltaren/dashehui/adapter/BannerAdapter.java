/*
 * Binds Product objects to banner rows that show image, name, weight, sale price and a
 * struck-through original price. A row tap opens ProductDetail with the product id. The buy button
 * adds one unit to the cart kept in MyApp, capped by stock, and then tells the host through
 * OnCartChangedListener. When the host is Search, the buy button is hidden.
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
import zaltaren.dashehui.activity.Search;
import zaltaren.dashehui.bean.Product;
import zaltaren.dashehui.bean.ViewHolder;
import zaltaren.dashehui.listener.OnCartChangedListener;
import zaltaren.dashehui.utils.Utils;

import java.util.ArrayList;

public class BannerAdapter extends BaseAdapter {

    private Context context;
    private OnCartChangedListener listener;
    private ArrayList<Product> data;


    public BannerAdapter(Context context) {
        super();
        this.context = context;
        // The cast requires the context to implement OnCartChangedListener; otherwise construction
        // throws ClassCastException.
        listener = (OnCartChangedListener) context;
    }

    /**
     * No notifyDataSetChanged here; the caller must attach or refresh the list afterwards, as
     * Search does with setAdapter.
     */
    public void setData(ArrayList<Product> data) {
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
        View view=convertView;
        ViewHolder holder;
        if(convertView==null){
            view= LayoutInflater.from(context).inflate(R.layout.item_banner,null);
            holder=new ViewHolder();
            holder.img= (ImageView)view. findViewById(R.id.banner_item_img);
            holder.name= (TextView)view. findViewById(R.id.banner_item_title);
            holder.state= (TextView)view. findViewById(R.id.banner_item_weight);
            holder.price= (TextView)view. findViewById(R.id.banner_item_price);
            holder.orgPrice= (TextView)view. findViewById(R.id.banner_item_orgprice);
            holder.btn= (Button)view. findViewById(R.id.banner_buy_btn);
            holder.view= (LinearLayout)view. findViewById(R.id.banner_item);
            view.setTag(holder);
        }else{
            holder= (ViewHolder) view.getTag();
        }
        final Product product=data.get(position);
        final int pid=product.getId();
        Utils.showImages(context, holder.img, product.getImg());
        holder.name.setText(product.getName());
        holder.state.setText(product.getWeight());
        final double price=product.getPrice();
        double orgPrice=product.getOrgPrice();
        // Two decimals: a price of 12.5 shows as "￥12.50".
        holder.price.setText("￥" + String.format("%.2f", price));
        holder.orgPrice.setText("￥" + String.format("%.2f", orgPrice));
        // Uses an exact double comparison; INVISIBLE rather than GONE keeps the row layout the
        // same whether or not the old price shows.
        if(orgPrice==price){
            holder.orgPrice.setVisibility(View.INVISIBLE);
        }else{
            holder.orgPrice.setVisibility(View.VISIBLE);
        }
        //原价加删除线
        holder.orgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        //如果是搜索结果，隐藏加入购物车按钮
        if(context instanceof Search){
            holder.btn.setVisibility(View.GONE);
        }
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context, ProductDetail.class);
                intent.putExtra("pid", product.getId());
                context.startActivity(intent);
            }
        });
        holder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int amount=MyApp.getItemNum(pid);
                // Example with stock 3: amount 0 inserts quantity 1, amount 2 updates to 3, and
                // amount 3 shows the stock toast. With stock 0 both conditions fail and the toast
                // shows.
                if (amount == 0 && product.getStock() > 0) {
                    MyApp.insertItem(new Product(product.getId(), product.getName(), product.getPrice(), 1,product.getStock()));
                } else if (amount + 1 <= product.getStock()) {
                    MyApp.updateItem(pid, amount+1);
                } else {
                    Toast.makeText(context, "库存不足", Toast.LENGTH_LONG).show();
                }
                // Called in every branch, including when stock blocked the change.
                listener.onItemAmountChanged();
            }
        });
        return view;
    }
}
