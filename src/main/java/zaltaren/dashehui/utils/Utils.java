/*
 * Loads an image from a URL into an ImageView with Picasso, asynchronously.
 */
package zaltaren.dashehui.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * 图片加载
 */
public class Utils {

    public static void showImages(Context ctx, ImageView view, String url) {
        Picasso.with(ctx).load(url).into(view);
    }
}
