/*
 * Holds one package-visible static string field named data.
 */
package ro.selmebex.droidEngineers.frame_widget;

public class ConfigStrings {

    static String data = "KVxhUMIw8ISgAiFCM0pvE6";
}
