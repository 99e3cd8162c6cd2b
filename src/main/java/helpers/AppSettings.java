package helpers;

/**
 * Small app-wide helpers.
 */
public class AppSettings {
    /**
     * The file's name as shown to the user: the part after the last '/', or the whole text when
     * there is none ("" for null).
     */
    public static String getFileName(String path) {
        // No '/' makes lastIndexOf return -1, so substring(0) keeps the whole text; "a/b.png"
        // gives "b.png".
        return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
    }
}
