/*
 * Downloads one XML weather record, turns selected values into display strings kept in fields, and
 * pushes them into the home-screen widgets of the FinowfurtWidget provider. Each start command
 * registers a screen on/off receiver if none exists yet, then calls update. update runs loadData
 * on a background thread and, only when it returns true, runs updateWidget on the main thread. The
 * receiver's screenOn flag gates update and triggers a refresh when the screen turns back on.
 */
package de.sysato.finowfurt;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.NumberFormat;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class FinowfurtService
    extends Service
{
    private static final String TAG_NAME = "FinowfurtService";
    /**
     * Placeholder shown before the first successful load; getStringValueByName also returns it for
     * absent elements, and the numeric parsers read it as zero.
     */
    private static final String EMPTY_VALUE = "-";

    /**
     * Created on the first start command only and unregistered in onDestroy, so one receiver
     * serves every later start.
     */
    private BroadcastReceiver receiver = null;
    /**
     * Starts true so the very first start command fetches data; only the receiver changes it.
     */
    private boolean screenOn = true;

    /**
     * Display strings are written by loadData on the background thread and read by updateWidget
     * afterwards; outTemp also carries humidity and dailyRain also carries hourly rain.
     */
    private String outTemp = EMPTY_VALUE;
    private String dailyRain = EMPTY_VALUE;
    private String windSpeed = EMPTY_VALUE;
    private String windDir = EMPTY_VALUE;
    private String luftdruck = EMPTY_VALUE;
    private String datum = EMPTY_VALUE;
    private String wetterlage = EMPTY_VALUE;
    /**
     * Seconds, as read from the record's time element; stays 0 when that element is missing or not
     * an integer, which makes the data count as outdated.
     */
    private long timeStamp = 0;


    public FinowfurtService() {
        if (Ws.DEV) Log.i(TAG_NAME, "FinowfurtService");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Ws.DEV) {
            Log.i(TAG_NAME, "onStartCommand");
        }

        // onStartCommand runs once per alarm, so this check keeps a second receiver from being
        // registered.
        if (receiver == null) {
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        if (Ws.DEV) {
                            Log.i(TAG_NAME, "screenOff");
                        }
                        screenOn = false;
                    }
                    else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                        if (Ws.DEV) {
                            Log.i(TAG_NAME, "screenOn");
                        }
                        screenOn = true;
                        // Updates are skipped while the screen is off, so turning it on fetches
                        // fresh data at once.
                        update();
                    }
                }
            };
            getApplicationContext().registerReceiver(receiver, screenStateFilter);
        }
        update();
        // The return value is the base class's restart mode.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        if (receiver != null) {
            getApplicationContext().unregisterReceiver(receiver);
        }
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Ws.DEV) Log.i(TAG_NAME, "onBind");
        // Binding is not supported; the service only works through start commands.
        return null;
    }


    private void update() {

        // no network requests while the screen is off
        if (screenOn) {
            // doInBackground does the network and parsing work off the main thread; onPostExecute
            // runs on the main thread.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return loadData();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Guards against unboxing a null result.
                    if (result != null && result) {
                        updateWidget();
                    }
                }
            }.execute();
        }
    }


    /**
     * Returns true only if every step succeeds; after an exception it returns false and no widget
     * update follows, though fields assigned before the failure keep their new values.
     */
    private boolean loadData() {
        if (Ws.DEV) Log.i(TAG_NAME, "loadData");
        boolean result = false;
        // Formats by the device locale, so 21.5 shows as 21,5 under a German locale.
        NumberFormat nf = NumberFormat.getInstance();

        try {
            URL u = new URL(Ws.API_URL);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // never resolve external entities of the downloaded document
            db.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // An empty source makes any referenced DTD or external entity resolve to
                    // nothing instead of being fetched.
                    return new InputSource(new StringReader(""));
                }
            });
            InputStream inputStream = u.openStream();
            Document dom;
            try {
                dom = db.parse(new InputSource(inputStream));
            }
            finally {
                // The stream is closed even when parsing throws.
                inputStream.close();
            }
            // Merges adjacent text nodes, so the first child of an element holds its whole text,
            // which getStringValueByName relies on.
            dom.getDocumentElement().normalize();

            NodeList wsData = dom.getElementsByTagName("wsdata");
            Element eleWsData = null;
            // Without a wsdata element eleWsData stays null; every helper then returns "-" or 0,
            // and the load still succeeds with outTemp "0°C | 0%".
            if (wsData != null && wsData.getLength() > 0) {
                eleWsData = (Element) wsData.item(0);
            }

            double outTempD = getDoubleValueByName(eleWsData, "outTemp");
            // Example: outTemp 21.5 and outHumidity 63 give "21.5°C | 63%" in an English locale.
            outTemp = nf.format(outTempD) + "°C | ";

            double outHumidityD = getDoubleValueByName(eleWsData, "outHumidity");
            outTemp = outTemp + nf.format(outHumidityD) + "%";

            double luftdruckD = getDoubleValueByName(eleWsData, "luftdruck");
            luftdruck = "L: " + nf.format(luftdruckD);
            luftdruck = luftdruck + " hPa";

            double windSpeedD = getDoubleValueByName(eleWsData, "windSpeed");
            // Rounds to whole km/h before formatting: 12.6 becomes "W: 13 km/h | ".
            windSpeedD = Math.round(windSpeedD);
            windSpeed = "W: " + nf.format(windSpeedD);
            windSpeed = windSpeed + " km/h | ";

            windDir = getStringValueByName(eleWsData, "windDir");

            double dailyRainD = getDoubleValueByName(eleWsData, "dailyRain");
            dailyRain = "R: " + nf.format(dailyRainD) + " l/m²";

            double regenStundeD = getDoubleValueByName(eleWsData, "RegenStunde");
            dailyRain += " | " + nf.format(regenStundeD) + " l/h";

            // Missing date or time elements appear as "-", as in "Finowfurt, - - Uhr".
            datum = "Finowfurt, " + getStringValueByName(eleWsData, "datum") +
                                      " " + getStringValueByName(eleWsData, "uhrzeit") +
                                      " Uhr";

            wetterlage = getStringValueByName(eleWsData, "wetterlage");

            timeStamp = getLongValueByName(eleWsData, "time");

            result = true;
        }
        catch (Exception ex) {
            if (Ws.DEV) Log.i(TAG_NAME, ex.toString());
        }

        return result;
    }


    /**
     * Builds one RemoteViews with a click that opens MainActivity, a freshness-dependent
     * background and the current field texts.
     */
    private void updateWidget() {

        if (Ws.DEV) Log.i(TAG_NAME, "updateWidget");

        final Context context = getApplicationContext();

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and flags 0 give back the same PendingIntent on every call.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent , 0);

        RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.finowfurt_widget);
        updateViews.setOnClickPendingIntent(R.id.widget_layout, pi);

        // data older than ten minutes is shown with the outdated background
        long currentTime = System.currentTimeMillis() / 1000L;
        // Example: timeStamp 1000 and current time 1500 give 500 seconds, which keeps the normal
        // background; timeStamp 0 always yields the outdated one.
        long diffSec = currentTime - timeStamp;
        int bgId = R.drawable.wsshape;
        if (diffSec < 600) {
            bgId = R.drawable.wsshape;
        }
        else {
            bgId = R.drawable.wsshape_outdated;
        }

        // Calls setBackgroundResource on the root layout of each widget instance.
        updateViews.setInt(R.id.widget_layout, "setBackgroundResource", bgId);

        updateViews.setTextViewText(R.id.view_outTemp, outTemp);
        updateViews.setTextViewText(R.id.view_luftdruck, luftdruck);
        updateViews.setTextViewText(R.id.view_windSpeed, windSpeed);
        updateViews.setTextViewText(R.id.view_dailyRain, dailyRain);
        updateViews.setTextViewText(R.id.view_windDir, windDir);
        updateViews.setTextViewText(R.id.view_datum, datum);
        updateViews.setTextViewText(R.id.view_wetterlage, wetterlage);


        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        ComponentName thisWidget = new ComponentName(this, FinowfurtWidget.class);
        // Updating by component name replaces the views of every widget instance of this provider.
        appWidgetManager.updateAppWidget(thisWidget, updateViews);
    }


    /**
     * Returns the value of the first child node of the first descendant element with this name;
     * "-" if the parent is null, no such element exists or it has no children, and "null" if that
     * first child has no node value.
     */
    private static String getStringValueByName(Element parentElement, String elementName) {

        String value = EMPTY_VALUE;

        if (parentElement != null) {
            NodeList nodeList;
            Node node;

            nodeList = parentElement.getElementsByTagName(elementName);
            if (nodeList != null && nodeList.getLength() > 0) {
                Element elem = (Element) nodeList.item(0);
                NodeList list = elem.getChildNodes();

                if (list.getLength() > 0) {
                    node = list.item(0);
                    value = String.valueOf(node.getNodeValue());
                }
            }
        }
        return value;
    }


    /**
     * Example: "42" gives 42, while "-", "12.5" or any other non-integer text gives 0.
     */
    private static long getLongValueByName(Element parentElement, String elementName) {

        String value = getStringValueByName(parentElement, elementName);
        long longValue = 0;

        try {
            if (!EMPTY_VALUE.equals(value)) {
                longValue = Long.parseLong(value);
            }
        } catch (NumberFormatException ex) {
        }
        return longValue;
    }


    /**
     * Double.parseDouble expects a dot, so "21.5" gives 21.5 while "21,5" or "-" gives 0.0.
     */
    private static double getDoubleValueByName(Element parentElement, String elementName) {

        String value = getStringValueByName(parentElement, elementName);
        double doubleValue = 0.0;

        try {
            if (!EMPTY_VALUE.equals(value)) {
                doubleValue = Double.parseDouble(value);
            }
        } catch (NumberFormatException ex) {
        }
        return doubleValue;
    }
}
