package ro.selmebex.droidEngineers.frame_widget;

/**
 * The picker as opened from the widget ("load new file", "select a file"), the full-screen viewer
 * and the file-not-found message: the same screen as PickFile_Api30 under its own name.
 */
public class NewFileActivity extends PickFile_Api30 {
}
