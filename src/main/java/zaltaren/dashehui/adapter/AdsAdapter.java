/*
 * Pages a list of HomeBean items as full-size images. Each page is a new ImageView that loads the
 * item's image URL and is removed from the container when the pager drops it. setData swaps the
 * whole list and notifies the pager.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import zaltaren.dashehui.bean.HomeBean;
import zaltaren.dashehui.utils.Utils;

import java.util.ArrayList;

/**
 * 首页广告滚动页，每个广告一张图片
 */
public class AdsAdapter extends PagerAdapter {

    private Context context;
    /**
     * Starts empty so getCount is 0 before setData. setData keeps the caller's list itself, so
     * passing null makes getCount throw.
     */
    private ArrayList<HomeBean> data = new ArrayList<>();

    public AdsAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<HomeBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fresh view for every page; FIT_XY stretches the image to fill the page regardless of
        // its aspect ratio.
        ImageView img = new ImageView(context);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        Utils.showImages(context, img, data.get(position).getImg());
        container.addView(img);
        return img;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
