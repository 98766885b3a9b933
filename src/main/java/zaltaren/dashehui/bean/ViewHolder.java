/*
 * Groups the child views of several kinds of list row in one class, so a row's views can be looked
 * up once and then reused. The comment above each group of fields names the kind of row it serves.
 * Every field is public and starts null until it is assigned.
 */
package zaltaren.dashehui.bean;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewHolder {

    /**
     * 优惠广告列表项
     */
    public ImageView img;

    /**
     * 商品列表项
     */
    public ImageView delBtn;
    public TextView price;
    public TextView orgPrice;
    public TextView name;
    public TextView amount;
    public LinearLayout view;

    /**
     * 促销信息列表项
     */
    public RelativeLayout content;
    public RelativeLayout item;

    /**
     * 购物车列表项
     */
    public Button btn;
    public LinearLayout body;

    /**
     * 商品分类列表项
     */
    public TextView state;
    public TextView time;
    public View empty;
    public Button hotSaleBtn;

    /**
     * 会员信息
     */
    public ImageView addBtn;
    public TextView phone;
    public TextView address;
}
