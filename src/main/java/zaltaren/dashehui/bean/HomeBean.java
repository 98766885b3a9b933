/*
 * Holds one home-screen entry's id, image URL and type; only the image and the type have getters.
 */
package zaltaren.dashehui.bean;

/**
 * 首页广告与今日推荐项
 */
public class HomeBean {

    int id;         //活动id
    String img;     //图片url
    int type;       //类型，-1为广告

    public HomeBean(int id, String img, int type) {
        this.id = id;
        this.img = img;
        this.type = type;
    }

    public String getImg() {
        return img;
    }

    public int getType() {
        return type;
    }
}
