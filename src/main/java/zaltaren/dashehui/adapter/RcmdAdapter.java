/*
 * Shows a list of HomeBean items as one image per row, and setData replaces the list and notifies
 * the list view. Rows are ImageViews created on demand and reused when the list hands back a
 * recycled view.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import zaltaren.dashehui.bean.HomeBean;
import zaltaren.dashehui.utils.Utils;

import java.util.ArrayList;

/**
 * 今日推荐列表，每项一张图片
 */
public class RcmdAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<HomeBean> data = new ArrayList<>();

    public RcmdAdapter(Context context) {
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
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views from this adapter are always ImageViews, since getView returns nothing
        // else.
        ImageView img = (ImageView) convertView;
        if (img == null) {
            img = new ImageView(context);
            // 150 dp in pixels, e.g. density 2.0 gives 300 px rows. AbsListView.LayoutParams is
            // used because the parent is a list view.
            int height = (int) (150 * context.getResources().getDisplayMetrics().density);
            img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            img.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        // Runs on every call, so a reused view gets the new row's image.
        Utils.showImages(context, img, data.get(position).getImg());
        return img;
    }
}
