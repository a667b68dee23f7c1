/*
 * Drives the widget's whole life on the simulated home screen and prints each result instead of
 * asserting it. Placing the widget schedules the alarm, and that alarm's saved Intent starts the
 * service. With AsyncTask work run at once, idling the main looper leaves the refreshed views in
 * place to read. The tap and the removal then use the same widget and alarm manager.
 */
package de.sysato.finowfurt;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Not a test: the home screen and the AlarmManager under Robolectric, for trying the widget against a
 * station (stubs/StationServer.java). Run: mvn -q test -Dtest=HomeScreen -Dstation=URL
 * Places the widget, fires its alarm, prints what the widget shows, taps it, then removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class HomeScreen
{
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Without -Dstation the widget keeps the URL already set in Ws.API_URL.
        Ws.API_URL = System.getProperty("station", Ws.API_URL);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Placement should schedule one alarm. The printed count shows whether it did.
        int widgetId = widgets.createWidget(FinowfurtWidget.class, R.layout.finowfurt_widget);
        System.out.println("placed widget, alarms: " + alarms.getScheduledAlarms().size());

        // the alarm starts the service with its Intent; the refresh's background work runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This throws if placement scheduled no alarm, since peekNextScheduledAlarm then has no
        // alarm to return.
        Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(FinowfurtService.class, alarm).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The root layout, which holds the text views, the background and the click handler.
        View widget = widgets.getViewFor(widgetId).findViewById(R.id.widget_layout);
        for (int id : new int[] {R.id.view_datum, R.id.view_outTemp, R.id.view_luftdruck, R.id.view_windSpeed,
                                 R.id.view_windDir, R.id.view_dailyRain, R.id.view_wetterlage}) {
            // Prints each view by its resource entry name, such as view_outTemp, so the output
            // needs no id table.
            System.out.println(app.getResources().getResourceEntryName(id) + ": "
                               + ((TextView) widget.findViewById(id)).getText());
        }
        int bg = shadowOf(widget.getBackground()).getCreatedFromResId();
        // Only the outdated drawable is told apart: any other background prints as current.
        System.out.println("background: " + (bg == R.drawable.wsshape_outdated ? "outdated" : "current"));

        widget.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // getNextStartedActivity returns null when the click started no activity.
        if (started == null) {
            System.out.println("tap: nothing opens");
        }
        else {
            // setup() runs onCreate, which sets a WebView as the only content view, so child 0 of
            // android.R.id.content is that WebView.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("tap opens " + started.getComponent().getClassName() + ", showing "
                               + shadowOf((WebView) page).getLastLoadedUrl());
        }

        // The disabled broadcast should cancel the alarm, which would leave a count of 0.
        new FinowfurtWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        System.out.println("removed widget, alarms left: " + alarms.getScheduledAlarms().size());
    }
}
