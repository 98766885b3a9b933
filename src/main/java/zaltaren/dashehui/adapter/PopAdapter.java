/*
 * Lists strings as one pop_item row each. Recycled rows are reused, and only their text is reset.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zaltaren.dashehui.R;

import java.util.ArrayList;

/**
 * 定位附近地点的弹出列表
 */
public class PopAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<String> data;

    public PopAdapter(Context context, ArrayList<String> data) {
        inflater = LayoutInflater.from(context);
        this.data = data;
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
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false keeps the row's layout params without
        // adding it; the adapter view adds it itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.pop_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.popTxt)).setText(data.get(position));
        return convertView;
    }
}
