/*
 * Holds one delivery address for the address screens. Its fields are set once by the constructor
 * and read through getters; nothing in the class changes them afterwards.
 */
package zaltaren.dashehui.bean;

/**
 * 收货地址
 */
public class Address {

    /**
     * Every field is a string, including the id and the default flag, so callers compare text
     * rather than numbers or booleans.
     */
    String id;          //地址id
    String name;        //收货人
    String phone;       //联系电话
    String province;    //省
    String city;        //市
    String county;      //区县
    String community;   //小区
    String address;     //详细地址
    String isDefault;   //是否默认地址，"1"为默认

    /**
     * Arguments are in field order, and each is stored as given, null included.
     */
    public Address(String id, String name, String phone, String province, String city,
                   String county, String community, String address, String isDefault) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.province = province;
        this.city = city;
        this.county = county;
        this.community = community;
        this.address = address;
        this.isDefault = isDefault;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCounty() {
        return county;
    }

    public String getCommunity() {
        return community;
    }

    public String getAddress() {
        return address;
    }

    public String getIsDefault() {
        return isDefault;
    }
}
