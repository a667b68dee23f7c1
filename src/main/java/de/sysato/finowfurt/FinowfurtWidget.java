/*
 * Keeps FinowfurtService running on a schedule while widgets of this provider exist. onEnabled
 * sets a repeating alarm that starts the service every 30 seconds; onDisabled cancels it, and
 * onUpdate sets it again when this provider object holds no PendingIntent.
 */
package de.sysato.finowfurt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class FinowfurtWidget
    extends AppWidgetProvider
{
    private static final String LOG_TAG = "FinowfurtWidget";
    private static final int UPDATE_INTERVAL_SEC = 30;

    /**
     * Android creates a provider object for each broadcast, so this field is normally null when a
     * callback begins.
     */
    private PendingIntent service = null;


    @Override
    public void onEnabled(Context context) {

        if (Ws.DEV) Log.i(LOG_TAG, "onEnabled");

        if (service == null) {
            Intent intent = new Intent(context, FinowfurtService.class);
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same intent.
            service = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // start at the beginning of the current hour
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        // A start time already past makes the first alarm fire at once; RTC alarms do not wake a
        // sleeping device. The interval is 30 × 1000 = 30000 ms.
        manager.setRepeating(AlarmManager.RTC, startTime.getTime().getTime(), UPDATE_INTERVAL_SEC * 1000L, service);
    }


    @Override
    public void onDisabled(Context context) {

        if (Ws.DEV) Log.i(LOG_TAG, "onDisabled");

        // a new provider object gets the PendingIntent that onEnabled scheduled
        if (service == null) {
            Intent intent = new Intent(context, FinowfurtService.class);
            service = PendingIntent.getService(context, 0, intent, 0);
        }

        final AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches by equal intent, so this removes the alarm set with the intent onEnabled
        // used.
        manager.cancel(service);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (Ws.DEV) Log.i(LOG_TAG, "onUpdate");

        if (service == null) {
            // Any update broadcast arriving without a stored PendingIntent re-runs the scheduling.
            this.onEnabled(context);
        }
    }
}
