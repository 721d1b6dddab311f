/*
 * Runs the app once under Robolectric against local network services and prints what a user would
 * see. The order matters: both servers are started and the HTTP proxy properties set before
 * MainActivity is built, so the activity's first requests reach them. The finally block stops
 * Samba and then the web server, even when building the activity or printing throws.
 */
package dk.jalvador.medi;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import stubs.WebStandIn;

/**
 * The start (not a test): runs MainActivity in Robolectric with the web stand-in and a real smbd,
 * and prints the navigation items, the open screen's texts and any dialog.
 * Run: mvn -q test -Dtest=MediStart (README).
 */
public class MediStart extends MediTestCase {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port. useAsProxy then publishes whichever port was
        // bound, so it must come after construction and before the activity opens any connection.
        WebStandIn web = new WebStandIn(new File("stubs/web/data"), 0);
        web.useAsProxy();
        SambaServer samba = new SambaServer(new File("target/samba"));
        samba.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();

            System.out.println("== Medi: navigation");
            Spinner navigation = find(activity.getWindow().getDecorView(), Spinner.class);
            // The null check inside the loop condition skips the listing, instead of throwing,
            // when the window holds no Spinner.
            for (int i = 0; navigation != null && i < navigation.getAdapter().getCount(); i++)
                System.out.println((i == navigation.getSelectedItemPosition() ? " > " : "   ") + navigation.getAdapter().getItem(i));
            System.out.println("== Screen");
            for (String text : texts(activity.findViewById(android.R.id.content)))
                System.out.println("   " + text);
            AlertDialog dialog = latestDialog();
            if (dialog != null) {
                System.out.println("== Dialog");
                for (String text : texts(dialog.getWindow().getDecorView()))
                    System.out.println("   " + text);
            }
        } finally {
            samba.stop();
            web.stop();
        }
    }

    /**
     * Searches depth-first in child order and returns the first view, the given one included, that
     * is an instance of the type, or null when there is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
