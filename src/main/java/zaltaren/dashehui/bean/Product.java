package zaltaren.dashehui.bean;

/**
 * Product record filled from the server's JSON and used by the list adapters.
 */
public class Product {

    /**
     * Fields are package-private, so classes in this package can bypass the setters.
     */
    int pid;        //商品id
    String img;     //商品图标url
    String name;    //商品名称
    String weight;  //商品重量
    /**
     * Prices are doubles parsed from JSON, so sums can show binary rounding: 0.1 + 0.2 gives
     * 0.30000000000000004.
     */
    double price;   //商品价格
    double orgprice;//商品原价
    int amount;     //订单中商品项数量
    int stock;      //商品库存量

    public Product() {
    }

    /**
     * Order-line form: img, weight and orgprice stay null or 0, and amount is the quantity of this
     * item in the order.
     */
    public Product(int pid, String name, double price, int amount, int stock) {
        this.pid = pid;
        this.name = name;
        this.price = price;
        this.amount = amount;
        this.stock = stock;
    }

    /**
     * Catalogue form without stock; stock and amount stay 0.
     */
    public Product(int pid, String img, String name, String weight, double price, double orgprice) {
        super();
        this.pid = pid;
        this.img = img;
        this.name = name;
        this.weight = weight;
        this.price = price;
        this.orgprice = orgprice;
    }

    /**
     * Form both fragments use for list items; amount stays 0 until setAmount is called.
     */
    public Product(int pid, String img, String name, String weight, double price, double orgprice, int stock) {
        super();
        this.pid = pid;
        this.img = img;
        this.name = name;
        this.weight = weight;
        this.price = price;
        this.orgprice = orgprice;
        this.stock = stock;
    }

    /**
     * 获得id
     *
     * @return pid id
     */
    public int getId() {
        return pid;
    }

    /**
     * 设置id
     */
    public void setId(int pid) {
        this.pid = pid;
    }

    /**
     * 获得商品图标url
     *
     * @return img 商品图标
     */
    public String getImg() {
        return img;
    }

    /**
     * 设置商品图标url
     *
     * @param img 商品图标url
     */
    public void setImg(String img) {
        this.img = img;
    }

    /**
     * 获得商品名称
     *
     * @return name 商品名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置商品名称
     *
     * @param name 商品名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获得商品重量
     *
     * @return weight 商品重量
     */
    public String getWeight() {
        return weight;
    }

    /**
     * 设置商品重量
     *
     * @param weight 商品重量
     */
    public void setWeight(String weight) {
        this.weight = weight;
    }

    /**
     * 获得商品价格
     *
     * @return price 商品价格
     */
    public double getPrice() {
        return price;
    }

    /**
     * 设置商品价格
     *
     * @param price 商品价格
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * 获得商品项数量
     *
     * @return amount 商品项数量
     */
    public int getAmount() {
        return amount;
    }

    /**
     * 设置商品项数量
     *
     * @param amount 商品项数量
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * 获得商品原价
     *
     * @return orgprice 商品原价
     */
    public double getOrgPrice() {
        return orgprice;
    }

    /**
     * 设置商品原价
     *
     * @param orgprice 商品原价
     */
    public void setOrgPrice(double orgprice) {
        this.orgprice = orgprice;
    }

    /**
     * 获得商品库存
     *
     * @return stock 商品库存
     */
    public int getStock() {
        return stock;
    }

    /**
     * 设置商品库存
     *
     * @param stock 商品库存
     */
    public void setStock(int stock) {
        this.stock = stock;
    }
}
