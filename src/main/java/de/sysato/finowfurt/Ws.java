/*
 * Holds shared settings: the debug logging switch and two service address strings.
 */
package de.sysato.finowfurt;

public class Ws
{
    public static boolean DEV = false;
    public static String API_URL = "https://m.weatherstation.example/station/widget/widget_xml.php";
    public static String WEB_URL = "https://m.weatherstation.example/station/current.php";
}
