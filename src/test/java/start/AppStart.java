/*
 * Boots the app under Robolectric from a plain main method and prints the first screen: the
 * application class, the launcher activity, its visible fragments and every visible TextView in
 * the view tree. main runs Launch through JUnitCore so that the Robolectric runner builds the
 * Android environment first.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import solredor.MobileVoip.ui.activities.CallService;

/**
 * Starts the app in Robolectric, outside the test run: the launcher activity that the manifest names,
 * with MobileVoipApplication.onCreate before it, and prints what is on screen.
 * Run: mvn -q -ntp test-compile exec:exec@start
 */
public class AppStart {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        // Failure traces go to stderr, and the exit code is 0 only when the run succeeded, so a
        // script can tell whether the start failed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The call service the activities bind; Robolectric does not run onBind by itself.
            Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class),
                    Robolectric.setupService(CallService.class).onBind(null));
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class comes from the manifest's launcher intent; asSubclass throws
            // ClassCastException if it is not an Activity.
            Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
            // setup() takes the activity through create, start and resume. Idling the main looper
            // then runs work posted meanwhile, such as fragment transactions, before anything is
            // printed.
            ShadowLooper.idleMainLooper();
            System.out.println("Application: " + app.getClass().getName());
            System.out.println("Activity: " + activity.getClass().getName());
            // The cast throws ClassCastException if the launcher activity is not a
            // FragmentActivity.
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
                if (fragment.isVisible())
                    System.out.println("Fragment: " + fragment.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
        }

        private static void print(View view, String indent) {
            // A view that is not VISIBLE is skipped along with its whole subtree, so INVISIBLE and
            // GONE parts never print.
            if (view.getVisibility() != View.VISIBLE)
                return;
            if (view instanceof TextView) {
                // Buttons and EditTexts are TextViews too. A view with an id prints its resource
                // entry name, e.g. #login_user.
                String name = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
                System.out.println(indent + view.getClass().getSimpleName() + name + ": " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
