/*
 * Robolectric tests for the weather widget, run against a temp file that stands in for the
 * station. Placing the widget must schedule a repeating alarm whose Intent starts
 * FinowfurtService. Each test writes the station document and replays that Intent, then reads the
 * widget's texts and background back through ShadowWidgetHost. They also cover screen on and off,
 * a tap on the widget and removal of the widget.
 */
package de.sysato.finowfurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class FinowfurtWidgetTest
{
    /**
     * Station values without a time element; a test appends time itself when it checks whether the
     * background shows current or outdated data.
     */
    private static final String READINGS = "<outTemp>12.5</outTemp><outHumidity>80</outHumidity>"
        + "<luftdruck>1013.2</luftdruck><windSpeed>12.6</windSpeed><windDir>NW</windDir>"
        + "<dailyRain>3.4</dailyRain><RegenStunde>0.2</RegenStunde><datum>12.12.2026</datum>"
        + "<uhrzeit>10:30</uhrzeit><wetterlage>bedeckt</wetterlage>";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private File station;
    private int widgetId;
    /**
     * Kept by fireAlarm so a test can send further start commands to the same service or destroy
     * it.
     */
    private ServiceController<FinowfurtService> service;


    @Before
    public void placeWidget() throws Exception {
        // German number format gives a comma decimal and dot grouping, as in "12,5°C" and "1.013,2
        // hPa".
        Locale.setDefault(Locale.GERMANY);
        station = File.createTempFile("station", ".xml");
        station.deleteOnExit();
        // Points the service at the temp file's file: URI. The field is static, so this reset runs
        // before each test.
        Ws.API_URL = station.toURI().toString();
        // AsyncTask background work runs at once on the calling thread, so a refresh is complete
        // when the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        // Placing the widget is what schedules the alarm that the other tests read.
        widgetId = shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(FinowfurtWidget.class, R.layout.finowfurt_widget);
    }


    @Test
    public void placingSchedulesRepeatingAlarmForService() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Truncated to the start of the current hour: at 14:37:12 the expected trigger time is
        // 14:00:00.000.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(hour.getTimeInMillis(), alarm.triggerAtTime);
        // The repeat interval is in milliseconds, so 30000 means every 30 seconds.
        assertEquals(30000, alarm.interval);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(FinowfurtService.class.getName(),
            shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }


    @Test
    public void alarmShowsReadingsOnCurrentOrOutdatedBackground() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // The time element is in Unix seconds. The current second must show the current
        // background.
        fireAlarm(READINGS + "<time>" + now + "</time>");
        assertEquals("12,5°C | 80%", text(R.id.view_outTemp));
        assertEquals("L: 1.013,2 hPa", text(R.id.view_luftdruck));
        // The wind speed of 12.6 is shown rounded, as 13.
        assertEquals("W: 13 km/h | ", text(R.id.view_windSpeed));
        assertEquals("NW", text(R.id.view_windDir));
        assertEquals("R: 3,4 l/m² | 0,2 l/h", text(R.id.view_dailyRain));
        assertEquals("Finowfurt, 12.12.2026 10:30 Uhr", text(R.id.view_datum));
        assertEquals("bedeckt", text(R.id.view_wetterlage));
        assertEquals(R.drawable.wsshape, background());

        // A reading 601 seconds old must already show the outdated background.
        fireAlarm(READINGS + "<time>" + (now - 601) + "</time>");
        assertEquals(R.drawable.wsshape_outdated, background());
    }


    @Test
    public void missingWsDataShowsEmptyValuesAndFailedLoadKeepsThem() throws Exception {
        // The station element holds no wsdata, so every field shows its empty form and the
        // background is outdated.
        fireAlarm(null);
        assertEquals("0°C | 0%", text(R.id.view_outTemp));
        assertEquals("L: 0 hPa", text(R.id.view_luftdruck));
        assertEquals("W: 0 km/h | ", text(R.id.view_windSpeed));
        assertEquals("-", text(R.id.view_windDir));
        assertEquals("R: 0 l/m² | 0 l/h", text(R.id.view_dailyRain));
        assertEquals("Finowfurt, - - Uhr", text(R.id.view_datum));
        assertEquals(R.drawable.wsshape_outdated, background());

        fireAlarm(READINGS);
        // Truncated XML. The second start command below must fail to parse it and leave the last
        // good values on the widget.
        Files.writeString(station.toPath(), "<wsdata><outTemp>");
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12,5°C | 80%", text(R.id.view_outTemp));
    }


    @Test
    public void screenOffPausesLoadingAndScreenOnRefreshesUntilServiceStops() throws Exception {
        fireAlarm(READINGS);
        // While the screen is off, a start command must not load the file: the weather situation
        // stays at "bedeckt".
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Files.writeString(station.toPath(), "<wsdata><wetterlage>sonnig</wetterlage></wsdata>");
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bedeckt", text(R.id.view_wetterlage));

        // Screen-on loads at once, without waiting for the next alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sonnig", text(R.id.view_wetterlage));

        // After the service is destroyed, screen-on no longer reloads, so "Regen" never appears.
        service.destroy();
        Files.writeString(station.toPath(), "<wsdata><wetterlage>Regen</wetterlage></wsdata>");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sonnig", text(R.id.view_wetterlage));
    }


    @Test
    public void tapOpensStationPage() throws Exception {
        fireAlarm(READINGS);
        widget().findViewById(R.id.widget_layout).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        View page = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Ws.WEB_URL, shadowOf((WebView) page).getLastLoadedUrl());
    }


    @Test
    public void removingWidgetCancelsAlarm() {
        // Delivers the disabled broadcast straight to a new provider instance. That broadcast
        // alone has to cancel the alarm.
        new FinowfurtWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }


    /** Writes the station document, then starts the service with the alarm's Intent. */
    private void fireAlarm(String wsData) throws Exception {
        Files.writeString(station.toPath(),
            "<station>" + (wsData == null ? "" : "<wsdata>" + wsData + "</wsdata>") + "</station>");
        // Uses the Intent saved in the alarm's PendingIntent, so the service starts exactly as the
        // alarm would start it.
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        service = Robolectric.buildService(FinowfurtService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }


    private View widget() {
        // Views only show up here because ShadowWidgetHost passes provider-wide updates on to
        // every placed widget.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }


    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }


    private int background() {
        // Gives the drawable resource the background was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(widget().findViewById(R.id.widget_layout).getBackground()).getCreatedFromResId();
    }
}
