/*
 * Holds the summary of one order for a list row: id, item count, order time in seconds, state,
 * total price and product image URLs.
 */
package zaltaren.dashehui.bean;

import java.util.ArrayList;

/**
 * 订单列表项
 */
public class Order {

    String id;                  //订单id
    String amount;              //商品件数
    long time;                  //下单时间（秒）
    int state;                  //订单状态
    double price;               //订单总价
    /**
     * Stored as passed, so later changes the caller makes to the list show through getImgs.
     */
    ArrayList<String> imgs;     //商品图片url

    public Order(String id, String amount, long time, int state, double price, ArrayList<String> imgs) {
        this.id = id;
        this.amount = amount;
        this.time = time;
        this.state = state;
        this.price = price;
        this.imgs = imgs;
    }

    public String getId() {
        return id;
    }

    public String getAmount() {
        return amount;
    }

    public long getTime() {
        return time;
    }

    public int getState() {
        return state;
    }

    public double getPrice() {
        return price;
    }

    public ArrayList<String> getImgs() {
        return imgs;
    }
}
