package stubserver;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.AppTestBase;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the stub server is up (AppTestBase) and Robolectric plays the device. It launches
 * the app's launcher activity and prints what its screen shows. Run:
 * mvn -q test -Dtest=LauncherExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class LauncherExample extends AppTestBase {

    @Test
    public void launch() throws Exception {
        EventDirectoryController activity = Robolectric.buildActivity(EventDirectoryController.class).setup().get();
        waitFor(() -> list(activity) != null && list(activity).getChildCount() > 0);
        System.out.println("== " + activity.getTitle() + " ==");
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println(" *" + row);
        }
    }

    private static ListView list(Activity activity) {
        View view = activity.findViewById(android.R.id.list);
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 1920);
        }
        return (ListView) view;
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append("  ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
