/*
 * Shows a three-page intro. All three layouts are inflated up front into a list, and a ViewPager
 * adapter adds and removes those Views from its container by position. The button on the third
 * page clears the first-enter flag in MyApp, opens MainActivity and finishes this screen.
 */
package zaltaren.dashehui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zaltaren.dashehui.MyApp;
import zaltaren.dashehui.R;

import java.util.ArrayList;

/**
 * 首次进入时的引导页
 */
public class GuidePage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApp.activityList.add(this);
        setContentView(R.layout.activity_guide);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Final so the anonymous adapter and listener can read it. Pages are inflated once and
        // reused, so each View must be removed in destroyItem before instantiateItem can add it
        // again.
        final ArrayList<View> pages = new ArrayList<>();
        pages.add(inflater.inflate(R.layout.guide_page1, null));
        pages.add(inflater.inflate(R.layout.guide_page2, null));
        pages.add(inflater.inflate(R.layout.guide_page3, null));
        //最后一页进入主页面，以后启动不再显示引导页
        pages.get(2).findViewById(R.id.toMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApp.setFirstEnter(false);
                startActivity(new Intent(GuidePage.this, MainActivity.class));
                // Finishing takes the guide off the back stack, so Back from the main screen does
                // not return here.
                finish();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.guide_page);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Works because instantiateItem returns the page View itself as the key.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
