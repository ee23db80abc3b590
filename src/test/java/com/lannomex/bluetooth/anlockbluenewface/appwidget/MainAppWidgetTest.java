/*
 * Tests the home-screen widget by hosting it on a shadowed AppWidgetManager that applies updates
 * the way a launcher would, then pressing its buttons and reading its label. Each press starts
 * services, which services() runs by hand in rounds until every one but the widget's own service
 * has stopped itself. Saved locks go into both the app's device database and the widget's own
 * database, and the selected lock is kept in the ANLOCKSHARE preferences under curindexlock.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.Screens;
import com.lannomex.bluetooth.anlockbluenewface.SplashscreenActivity;
import com.lannomex.standin.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainAppWidgetTest.LauncherHost.class)
public class MainAppWidgetTest {

    /**
     * The home screen as a launcher hosts the widget: a full update replaces its views, a partial
     * one applies to the views it shows (Robolectric's host leaves partial updates, and full ones
     * by provider, out).
     */
    @Implements(AppWidgetManager.class)
    public static class LauncherHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A provider-wide update becomes an update of every widget id of that provider, so it
            // reaches the hosted view too.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int appWidgetId : appWidgetIds) {
                // Reapplies the partial views onto the view already shown, so the parts they leave
                // untouched stay as they were.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
            }
        }
    }

    /**
     * One instance per service class name, created on its first start and reused for later starts.
     */
    private final Map<String, Service> running = new HashMap<String, Service>();
    private LauncherHost host;
    private int widget;

    @Before
    public void setUp() throws Exception {
        Screens.phone();
        host = (LauncherHost) shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // Full updates rebuild the hosted view, so any partial update after them applies to the
        // latest full layout.
        host.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** The locks saved in the app, as the app saves a lock's login. */
    private static void saveLock(String name, String username, String password) throws Exception {
        // The lock type makes saveDevice encode the password before storing it; the locks in these
        // tests all share Start.LOCK_MAC and differ by login.
        new WidgetDBManager(RuntimeEnvironment.getApplication()).add(Screens.saveDevice("lock", name, Start.LOCK_MAC, username, password));
    }

    private void place() throws Exception {
        widget = host.createWidget(MainAppWidget.class, R.layout.main_app_widget);
        services();
    }

    private String shows() {
        return ((TextView) host.getViewFor(widget).findViewById(R.id.btnWidgetText)).getText().toString();
    }

    /** Presses the widget's button that shows the text. */
    private void press(String button) throws Exception {
        Screens.find(host.getViewFor(widget), button).performClick();
        services();
    }

    /**
     * Runs the services that were started, as the phone does, until each has stopped itself but
     * the widget's, which keeps running.
     */
    @SuppressWarnings("unchecked")
    private void services() throws Exception {
        // Up to 400 rounds of 25 ms, ten seconds of looper time, before failing with the names of
        // the services still running.
        for (int i = 0; i < 400; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get());
                }
                // The round number serves as the start id, and every pending intent is delivered,
                // including to a service that is already running.
                running.get(name).onStartCommand(intent, 0, i);
            }
            for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                // A service that stopped itself is destroyed and dropped from the map.
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    it.remove();
                }
            }
            // Returns only when the widget's service alone remains, so that service must have been
            // started as well.
            if (running.keySet().equals(Collections.singleton(WidgetService.class.getName()))) {
                return;
            }
            Start.run(25);
        }
        throw new AssertionError("still running: " + running.keySet());
    }

    @Test
    public void showsTheFirstOfTwoSavedLocksAndTheArrowsGoThroughThemStoppingAtTheEnds() throws Exception {
        saveLock("Front door", "admin", "123456");
        saveLock("Alice's door", "alice", "135790");
        place();
        assertEquals("Front door", shows());
        // A second > at the last lock leaves the label unchanged, as < does at the first.
        press(">");
        assertEquals("Alice's door", shows());
        press(">");
        assertEquals("Alice's door", shows());
        press("<");
        assertEquals("Front door", shows());
        press("<");
        assertEquals("Front door", shows());
    }

    @Test
    public void openOpensTheDoorOfTheLockShownAndStops() throws Exception {
        saveLock("Front door", "admin", "123456");
        place();
        press("Open");
        assertEquals(1, Start.lock.openings);
    }

    @Test
    public void aRefusedLoginOpensNothingAndStops() throws Exception {
        // The saved password is not the lock's, so the login is refused and no opening is counted.
        saveLock("Front door", "admin", "999999");
        place();
        press("Open");
        assertEquals(0, Start.lock.openings);
    }

    @Test
    public void theAppButtonOpensTheSplash() throws Exception {
        place();
        press("Lannomex Lock");
        assertEquals(SplashscreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSelectionPastTheSavedLocksShowsNotAvailableAndLeftGoesToTheLastLock() throws Exception {
        saveLock("Front door", "admin", "123456");
        // the third of three locks was chosen before the saved accounts were cleared
        RuntimeEnvironment.getApplication().getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).edit().putInt("curindexlock", 2).commit();
        place();
        assertEquals("not available", shows());
        press("<");
        assertEquals("Front door", shows());
    }

    @Test
    public void theResidentServiceKeepsTheNameAndTheButtonsWhenItStartsAndWhenTheDoorIsOpened() throws Exception {
        saveLock("Front door", "admin", "123456");
        saveLock("Alice's door", "alice", "135790");
        place();
        // The resident service is started directly and the OPENDOORSERVICE broadcast is then sent;
        // afterwards the label and the arrows must still work.
        Robolectric.buildService(ResidentService.class).create().startCommand(0, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("OPENDOORSERVICE"));
        Start.run(50);
        assertEquals("Front door", shows());
        press(">");
        assertEquals("Alice's door", shows());
    }

    @Test
    public void withNoSavedLockItShowsNotAvailable() throws Exception {
        place();
        assertEquals("not available", shows());
        press(">");
        press("Open");
        assertEquals("not available", shows());
        assertEquals(0, Start.lock.openings);
    }
}
