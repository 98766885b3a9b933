/*
 * Feeds an expandable list in which each group is an Info entry with exactly one child, a text
 * looked up in a map by the group's id. setData stores both and resets a parallel list of expanded
 * flags to all false. setExpandIndicator sets one flag and redraws, so that group's arrow follows
 * it. The type given at construction decides whether groups also show a formatted time. setData
 * must run before the list queries counts.
 */
package zaltaren.dashehui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zaltaren.dashehui.R;
import zaltaren.dashehui.bean.Info;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ExpAdapter extends BaseExpandableListAdapter {

    private Context context;
    private int type;
    private ArrayList<Info> parent;
    private HashMap<String,String> child;
    /**
     * Holds one flag per group, indexed like parent. Only setExpandIndicator changes it, not the
     * list's own expand state, so the caller keeps the two in step.
     */
    private ArrayList<Boolean> expanded;

    public ExpAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
    }
    public void setData(ArrayList<Info> parent, HashMap<String,String> child) {
        this.parent = parent;
        this.child = child;
        expanded = new ArrayList<>();
        // Sized to parent so that getGroupView can index it at every group position.
        for (int i=0; i<parent.size(); i++) {
            expanded.add(false);
        }
    }
    @Override
    public int getGroupCount() {
        return parent.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group has a single child, the text stored under its id.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return parent.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return child.get(parent.get(groupPosition).id);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call, and convertView is not reused.
        convertView = inflater.inflate(R.layout.item_explist_parent,null);
        TextView title = (TextView) convertView.findViewById(R.id.exp_title);
        ImageView img = (ImageView) convertView.findViewById(R.id.exp_indicator);
        TextView time = (TextView) convertView.findViewById(R.id.exp_time);
        title.setText(this.parent.get(groupPosition).title);
        // The arrow points down for a group flagged as expanded and right otherwise.
        if(expanded.get(groupPosition)) {
            img.setImageResource(R.mipmap.arrow_down);
        } else {
            img.setImageResource(R.mipmap.arrow_right);
        }
        // Only type 1 shows the time. Info time is in seconds, hence the factor of 1000 before
        // formatting.
        if(type == 1) {
            time.setVisibility(View.VISIBLE);
            long longTime = this.parent.get(groupPosition).time*1000L;
            String str = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(longTime);
            time.setText(str);
        } else {
            time.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView textView = new TextView(context);
        // The map lookup returns null for an id that has no entry. The child is a plain TextView
        // built in code, with padding in raw pixels: 60 on the left and 15 elsewhere.
        textView.setText(child.get(this.parent.get(groupPosition).id));
        textView.setTextColor(Color.parseColor("#666666"));
        textView.setTextSize(16F);
        textView.setPadding(60,15,15,15);
        return textView;
    }

    public void setExpandIndicator(int position, boolean expand) {
        expanded.set(position, expand);
        // Redraws the groups so that the new arrow shows at once.
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
