/*
 * Holds one coupon's id, face value, title, minimum spend, code and expiry, set in the constructor
 * and read through getters.
 */
package zaltaren.dashehui.bean;

/**
 * 优惠券
 */
public class Coupon {

    String id;          //优惠券id
    String price;       //面值
    String title;       //标题
    String minPrice;    //最低消费
    String code;        //优惠券编码
    /**
     * In seconds, so multiply by 1000 before comparing with System.currentTimeMillis.
     */
    long time;          //截止时间（秒）

    public Coupon(String id, String price, String title, String minPrice, String code, long time) {
        this.id = id;
        this.price = price;
        this.title = title;
        this.minPrice = minPrice;
        this.code = code;
        this.time = time;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getMinPrice() {
        return minPrice;
    }

    public String getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }
}
