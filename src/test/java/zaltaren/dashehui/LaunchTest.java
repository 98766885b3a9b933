package zaltaren.dashehui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

import zaltaren.dashehui.activity.GuidePage;
import zaltaren.dashehui.activity.MainActivity;
import zaltaren.dashehui.activity.Splash;

public class LaunchTest extends ShopTest {
    @Test
    public void splashOpensTheGuideFirstAndTheMainScreenAfter() {
        Splash splash = open(Splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(GuidePage.class.getName(), next(splash).getComponent().getClassName());
        MyApp.setFirstEnter(false);
        splash = open(Splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }
}
