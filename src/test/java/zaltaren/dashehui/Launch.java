package zaltaren.dashehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the manifest's launcher activity as a device would, with
 * the backend stand-in and the device stand-ins of {@link ShopTest}, moves time on as a first-time
 * user goes through splash, guide and main screen, prints each screen's text and saves PNGs in
 * target/. Not a test: surefire's default includes leave it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch extends ShopTest {
    @Test
    public void run() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        Activity splash = start(launcher.setClassName(app(), info.activityInfo.name));
        show(splash, "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity guide = start(next(splash));
        ViewPager pages = (ViewPager) guide.findViewById(R.id.guide_page);
        for (int i = 0; i < 3; i++) {
            pages.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            show(guide, "2-guide-" + (i + 1));
        }
        click(guide, R.id.toMain);
        final Activity main = start(next(guide));
        pumpUntil(() -> home(main));
        for (int i = 0; i < 20; i++) { // Picasso's dispatcher runs on the fake clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        show(main, "3-main");
        android.widget.ScrollView home = (android.widget.ScrollView) ((ViewGroup) main.findViewById(R.id.refresh)).getChildAt(1);
        home.scrollTo(0, home.getChildAt(0).getHeight()); // the user scrolls down to the hot sale
        shadowOf(Looper.getMainLooper()).idle();
        show(main, "4-main-scrolled");
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void show(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("\n== " + a.getClass().getSimpleName() + " (target/launch-" + name + ".png):" + texts);
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/launch-" + name + ".png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new android.graphics.Rect())) return; // on screen only
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
