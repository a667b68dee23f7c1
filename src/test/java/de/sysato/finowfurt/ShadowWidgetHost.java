package de.sysato.finowfurt;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part of updateAppWidget(ComponentName, RemoteViews): applies the views to every
 * placed widget of that provider.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost
    extends ShadowAppWidgetManager
{
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Forwards to the per-id update, so every widget placed with createWidget gets the same
        // views; with none placed, nothing changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
