/*
 * Holds one package-private static string field named labels.
 */
package ro.selmebex.droidEngineers.frame_widget;

class LabelStrings {
    static String labels = "Pe\u0219tiiPe\u0219tescPas\u0103rileP\u0103s\u0103rescNuFuraC\u0103TePlesnesc";
}
