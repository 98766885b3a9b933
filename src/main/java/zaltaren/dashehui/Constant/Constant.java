/*
 * Holds the server endpoint URL templates and the payment settings. Each endpoint is HOST plus a
 * path and query whose %s or %d placeholders are filled with String.format in the order they
 * appear. For example, formatting GET_ADDRESS_LIST with "42" gives a URL ending in
 * getAddressList?uid=42. Values go into the query exactly as given, so any URL encoding of free
 * text such as feedback content or addresses has to happen before formatting.
 */
package zaltaren.dashehui.Constant;

public class Constant {

  /**
   * Single base address for the whole API; it is private, so other code reaches it only through
   * HOST and the templates built on it.
   */
  private static final String Zaltaren_host = "http://203.0.113.10/index.php";

  /**
   * HOST and every template are constant expressions, so the compiler copies their values into
   * each class that uses them, and changing the base address also means rebuilding those classes.
   * GET_MERCHANT_INFO, HOT_SALE, GET_PRODUCT_DETAIL, GET_SPECIAL_PRO and ORDER_PAYED contain %d
   * and need an integer in that slot; a String there makes String.format throw
   * IllegalFormatConversionException.
   */
  public static final String HOST = Zaltaren_host + "/Api/";

  // 获取验证码
  public static final String GET_PHONECODE = HOST + "Sms/getPhoneCode?phone=%s";

  // 用户注册
  public static final String REGISTER = HOST +  "user/Airegister?phone=%s";

  // 用户登录
  public static final String LOGIN = HOST +  "user/login?phone=%s&reg_id=%s";

  // 获取广告
  public static final String GET_AD =   HOST + "banner/getBannerAll";

  // 添加地址
  public static final String ADD_ADDRESS =  HOST + "Address/addAddress?uid=%s&receiver_name=%s&telephone=%s&city=%s&address=%s";

  // 获取地址列表
  public static final String GET_ADDRESS_LIST =   HOST + "Address/getAddressList?uid=%s";

  // 更新默认地址
  public static final String DEFAULT_ADDRESS =  HOST +  "Address/upDefaultAddress?address_id=%s&uid=%s";

  // 更新地址
  public static final String UPDATE_ADDRESS = HOST +  "Address/upAddress?address_id=%s&receiver_name=%s&telephone=%s&city=%s&address=%s";

  // 删除地址
  public static final String DELETE_ADDRESS =  HOST + "address/deleteaddress?address_id=%s";

  // 反馈
  public static final String FEEDBACK =   HOST + "advice/addAdvice?uid=%s&content=%s";

  // 获取信息列表
  public static final String GET_MESSAGE =  HOST + "message/getmessage?uid=%s";

  // 获取未读信息数量
  public static final String MESSAGE_UNREAD =  HOST + "message/unRead?uid=%s";

  // 将未读信息标记为已读
  public static final String MESSAGE_READ =  HOST + "message/hasRead?uid=%s";

  // 抽奖
  public static final String GET_AWARD =   HOST + "Banner/award";

  // 获取楼盘信息
  public static final String GET_COMMUNITYS =  HOST +  "Address/getCommunitys?province=%s&city=%s&county=%s";

  // 获取商家与活动信息
  public static final String GET_MERCHANT =  HOST + "Merchants/getMerchant?lat=%s&lng=%s";

  // 获取商家信息
  public static final String GET_MERCHANT_INFO =   HOST + "Merchants/getMerchantInfo?merchant_id=%d";

  // 热销产品、上新产品
  public static final String HOT_SALE =  HOST + "merchants/getMerProByType?mer_id=%s&type=%d";

  // 优惠活动
  public static final String GET_RECOMMEND =   HOST + "banner/getActivityByMer";

  // 常见问题
  public static final String GET_PROBLEM =  HOST + "Problem/getProblem";

  // 查询商家所有分类及商品
  public static final String GET_PRODUCTS_BY_MER =  HOST + "Merchants/getProductsByMer?merchant_id=%s";

  // 获取商品详情
  public static final String GET_PRODUCT_DETAIL =  HOST + "Merchants/getProductDetail?product_id=%d&mer_id=%s";

  // 获取店内优惠商品
  public static final String GET_SPECIAL_PRO =   HOST + "Merchants/getMerProByCate?mer_id=%s&type=%d";

  // 获取用户优惠券列表
  public static final String GET_COUPON_LIST =  HOST + "Coupon/getCouponList?uid=%s";

  // 绑定优惠券
  public static final String ADD_COUPON =  HOST +  "Coupon/bindCoupon?coupon_code=%s&uid=%s";

  // 搜索商品
  public static final String SEARCH_PRODUCT_INFO =   HOST + "Merchants/searchProductInfo?mer_id=%s&product_name=%s";

  // 提交订单 ?uid=uid&mer_id=商家id&pro_id=product_id,product_id&num=product_num,product_num&address_id=address_id&send_time=age&remark= remark
  public static final String SUBMIT_ORDER =  HOST + "Order/SubOrder?uid=%s&mer_id=%s&pro_id=%s&num=%s&address_id=%s&send_time=%s&remark=%s";

  //已完成订单
  public static final String ORDER_PAYED =  HOST + "Order/doneOrder?order_id=%s&cou_id=%s&cou_code=%s&uid=%s&paytype=%d";

  //订单列表
  public static final String GET_ORDER_LIST =   HOST + "Order/getOrderList?mer_id=%s&uid=%s";

  //获取订单详情
  public static final String GET_ORDER_ITEM =  HOST + "Order/getOrderItem?order_id=%s";

  //使用优惠券结算订单
  public static final String USE_COUPON = HOST + "Order/orderCoupon?order_id=%s&cou_id=%s&cou_price=%s&total_price=%s&pay_cash=%s";

  //订单完成
  public static final String FINISH_ORDER = HOST + "Order/finishOrder?order_id=%s";

  //取消订单
  public static final String CANCEL_ORDER = HOST + "Order/cancelOrder?order_id=%s";

  /**
   * These payment settings are compile-time constants like the URLs, so a new value takes effect
   * only after the classes that read it are rebuilt.
   */
  public static final String MCH_ID = "";
  public static final String APP_ID = "";
  public static final String API_KEY = "";
  // 商户PID
  public static final String PARTNER = "";
  // 商户收款账号
  public static final String SELLER = "";
  // 商户私钥
  public static final String RSA_PRIVATE = "";
  // 支付宝公钥
  public static final String RSA_PUBLIC = "";

}
