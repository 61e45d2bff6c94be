/*
 * Builds the first launcher activity the manifest declares, and nextPage builds the intent that a
 * screen, or else the application, started next as a WXBaseActivity.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.dratalia.inspections.weex.Utils.WXBaseActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app as Android would: the launcher from the manifest, then the screens it opens. */
public final class App {
    private App() {
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher in the manifest");
        String name = found.get(0).activityInfo.name;
        main.setClassName(app, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        return Robolectric.buildActivity(type, main).setup().get();
    }

    /** The page the given screen opened, shown. */
    public static WXBaseActivity nextPage(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) throw new AssertionError("no page was opened");
        WXBaseActivity page = Robolectric.buildActivity(WXBaseActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }
}
