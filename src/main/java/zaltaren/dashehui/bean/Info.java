/*
 * Plain holder for a title, an id and a time; the two-argument constructor leaves time at 0.
 */
package zaltaren.dashehui.bean;

public class Info {

    public String title;
    public String id;
    public long time;

    public Info(){}

    public Info(String title, String id, long time) {
        this.title = title;
        this.id = id;
        this.time = time;
    }

    public Info(String str, String id) {
        this.title = str;
        this.id = id;
    }
}
