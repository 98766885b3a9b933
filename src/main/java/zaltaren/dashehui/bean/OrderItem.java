/*
 * Holds one product line of an order: id, name, unit price and quantity. proId has no getter.
 */
package zaltaren.dashehui.bean;

/**
 * 订单详情中的商品项
 */
public class OrderItem {

    int proId;      //商品id
    String name;    //商品名称
    double price;   //商品单价
    int amount;     //商品数量

    public OrderItem(int proId, String name, double price, int amount) {
        this.proId = proId;
        this.name = name;
        this.price = price;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public int getAmount() {
        return amount;
    }
}
