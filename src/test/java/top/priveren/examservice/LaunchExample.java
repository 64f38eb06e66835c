package top.priveren.examservice;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity as the launcher would, under Robolectric in place of a device,
 * and prints what the screen shows. Run with {@code mvn -q test -Dtest=LaunchExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup browser = activity.findViewById(R.id.platform_browser);
        WebView webView = (WebView) browser.getChildAt(0);
        System.out.println("Title:   " + activity.getTitle());
        System.out.println("Loading: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Browser shown:   " + browser.isShown());
        System.out.println("Indicator shown: " + activity.findViewById(R.id.platform_loading).isShown());
        System.out.println("Error shown:     " + activity.findViewById(R.id.platform_error).isShown());
    }
}
