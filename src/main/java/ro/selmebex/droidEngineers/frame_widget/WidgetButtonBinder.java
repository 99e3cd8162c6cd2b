/*
 * Wires every button of one home-screen widget's RemoteViews to a PendingIntent. Most buttons send
 * a broadcast to NavigateImageIntent whose intent carries the action "navigate", a "command" extra
 * naming the button and a "widgetID" extra naming the widget. The exception is the file-selection
 * buttons, which start NewFileActivity directly. Each PendingIntent gets a request code built from
 * the widget id followed by a three-digit suffix, so codes differ between buttons and between
 * widgets. Several views that share a command, such as the eighteen-plus arrow images per
 * direction, share one PendingIntent. The caller still has to push rView to the widget for these
 * bindings to take effect.
 */
package ro.selmebex.droidEngineers.frame_widget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Stateless holder for a single static method.
 */
final class WidgetButtonBinder {

    /**
     * Mutates only rView. Calling it again for the same widget returns the PendingIntents already
     * registered for those request codes.
     */
    static void bindNavigationButtons(final int currentWidget, final Context context, final RemoteViews rView) {
        // next image intent
        Intent next_image_intent = new Intent(context, NavigateImageIntent.class);
        // The receiver tells the buttons apart by this extra, because the class and action are the
        // same for every broadcast here.
        next_image_intent.putExtra("command", "next");
        // Carries the widget id so the receiver can act on the widget whose button was pressed.
        next_image_intent.putExtra("widgetID", currentWidget);
        next_image_intent.setAction("navigate");
        // The request code is the widget id's decimal digits followed by the suffix, which makes
        // it id*1000 + suffix for non-negative ids; for example, widget 42 gives "42303", which is
        // 42303. PendingIntent matching compares the intent's action and component but not its
        // extras, so without distinct codes every button would resolve to one PendingIntent.
        // FLAG_IMMUTABLE without FLAG_UPDATE_CURRENT would then keep that first intent's command.
        // Integer.parseInt throws NumberFormatException when the result passes 2147483647, for
        // example for an id of 10000000.
        rView.setOnClickPendingIntent(R.id.next_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "303"), next_image_intent, PendingIntent.FLAG_IMMUTABLE));
        // previous image intent
        Intent prw_image_intent = new Intent(context, NavigateImageIntent.class);
        prw_image_intent.putExtra("command", "previous");
        prw_image_intent.putExtra("widgetID", currentWidget);
        prw_image_intent.setAction("navigate");
        // Suffix 302 sits below next's 303; the suffixes only need to be unique, not ordered.
        rView.setOnClickPendingIntent(R.id.prw_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "302"), prw_image_intent, PendingIntent.FLAG_IMMUTABLE));
        // zoom in intent
        Intent zoom_in_image_intent = new Intent(context, NavigateImageIntent.class);
        zoom_in_image_intent.putExtra("command", "zoom_in");
        zoom_in_image_intent.putExtra("widgetID", currentWidget);
        zoom_in_image_intent.setAction("navigate");
        // Zoom in and zoom out use the consecutive suffixes 304 and 305.
        rView.setOnClickPendingIntent(R.id.zoomIn_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "304"), zoom_in_image_intent, PendingIntent.FLAG_IMMUTABLE));
        // zoom out intent
        Intent zoom_out_image_intent = new Intent(context, NavigateImageIntent.class);
        zoom_out_image_intent.putExtra("command", "zoom_out");
        zoom_out_image_intent.putExtra("widgetID", currentWidget);
        zoom_out_image_intent.setAction("navigate");
        // FLAG_IMMUTABLE fixes the extras when the PendingIntent is created; the widget host
        // cannot change them when it sends it.
        rView.setOnClickPendingIntent(R.id.zoomOut_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "305"), zoom_out_image_intent, PendingIntent.FLAG_IMMUTABLE));
        //left button intent
        Intent move_left_intent = new Intent(context, NavigateImageIntent.class);
        move_left_intent.putExtra("command", "move_left");
        move_left_intent.putExtra("widgetID", currentWidget);
        move_left_intent.setAction("navigate");
        // This one PendingIntent is kept in a variable so the loop of setOnClickPendingIntent
        // calls below can attach it to many views.
        PendingIntent move_left_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "306"), move_left_intent, PendingIntent.FLAG_IMMUTABLE);
        // A tap on any of the nineteen left views sends the same move_left broadcast with this
        // widget's id.
        rView.setOnClickPendingIntent(R.id.left_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left1_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left2_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left3_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left4_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left5_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left6_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left7_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left8_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left9_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left10_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left11_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left12_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left13_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left14_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left15_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left16_image, move_left_pending_intent);
        rView.setOnClickPendingIntent(R.id.left17_image, move_left_pending_intent);
        // left18 is the last left view bound here; a left view added to the layout needs its own
        // line to react to taps.
        rView.setOnClickPendingIntent(R.id.left18_image, move_left_pending_intent);

        //right button intent
        Intent move_right_intent = new Intent(context, NavigateImageIntent.class);
        move_right_intent.putExtra("command", "move_right");
        move_right_intent.putExtra("widgetID", currentWidget);
        move_right_intent.setAction("navigate");
        // Suffix 307 keeps move_right distinct from move_left, even though both send the same
        // extras apart from the command.
        PendingIntent move_right_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "307"), move_right_intent, PendingIntent.FLAG_IMMUTABLE);
        // All nineteen right views share this PendingIntent, mirroring the left set.
        rView.setOnClickPendingIntent(R.id.right_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right1_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right2_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right3_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right4_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right5_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right6_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right7_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right8_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right9_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right10_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right11_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right12_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right13_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right14_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right15_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right16_image, move_right_pending_intent);
        rView.setOnClickPendingIntent(R.id.right17_image, move_right_pending_intent);
        // right18 ends the right set; the down and up sets below follow the same pattern with the
        // same numbering.
        rView.setOnClickPendingIntent(R.id.right18_image, move_right_pending_intent);
        //down button intent
        Intent move_down_intent = new Intent(context, NavigateImageIntent.class);
        move_down_intent.putExtra("command", "move_down");
        move_down_intent.putExtra("widgetID", currentWidget);
        move_down_intent.setAction("navigate");
        // Suffix 308; as with left and right, one PendingIntent serves all nineteen down views.
        PendingIntent move_down_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "308"), move_down_intent, PendingIntent.FLAG_IMMUTABLE);
        rView.setOnClickPendingIntent(R.id.down_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down1_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down2_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down3_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down4_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down5_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down6_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down7_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down8_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down9_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down10_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down11_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down12_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down13_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down14_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down15_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down16_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down17_image, move_down_pending_intent);
        rView.setOnClickPendingIntent(R.id.down18_image, move_down_pending_intent);
        //up button intent
        Intent move_up_intent = new Intent(context, NavigateImageIntent.class);
        move_up_intent.putExtra("command", "move_up");
        move_up_intent.putExtra("widgetID", currentWidget);
        move_up_intent.setAction("navigate");
        // Suffix 309; one PendingIntent serves all nineteen up views.
        PendingIntent move_up_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "309"), move_up_intent, PendingIntent.FLAG_IMMUTABLE);
        rView.setOnClickPendingIntent(R.id.up_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up1_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up2_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up3_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up4_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up5_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up6_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up7_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up8_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up9_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up10_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up11_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up12_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up13_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up14_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up15_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up16_image, move_up_pending_intent);
        rView.setOnClickPendingIntent(R.id.up17_image, move_up_pending_intent);
        // up18 closes the four direction groups.
        rView.setOnClickPendingIntent(R.id.up18_image, move_up_pending_intent);
        // options intent
        Intent options_intent = new Intent(context, NavigateImageIntent.class);
        options_intent.putExtra("command", "options");
        options_intent.putExtra("widgetID", currentWidget);
        options_intent.setAction("navigate");
        // Options and close_options are separate commands with separate suffixes, 310 and 311, so
        // the receiver decides how each one changes the widget.
        rView.setOnClickPendingIntent(R.id.options_button_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "310"), options_intent, PendingIntent.FLAG_IMMUTABLE));
        // close options intent
        Intent close_options_intent = new Intent(context, NavigateImageIntent.class);
        close_options_intent.putExtra("command", "close_options");
        close_options_intent.putExtra("widgetID", currentWidget);
        close_options_intent.setAction("navigate");
        // Each single-view button below passes its PendingIntent inline, because no other view
        // reuses it.
        rView.setOnClickPendingIntent(R.id.closeOptions_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "311"), close_options_intent, PendingIntent.FLAG_IMMUTABLE));

        // rotate left intent
        Intent rotate_left_intent = new Intent(context, NavigateImageIntent.class);
        rotate_left_intent.putExtra("command", "rotate_left");
        rotate_left_intent.putExtra("widgetID", currentWidget);
        rotate_left_intent.setAction("navigate");
        // Rotate left and rotate right use suffixes 312 and 313.
        rView.setOnClickPendingIntent(R.id.rotateLeft_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "312"), rotate_left_intent, PendingIntent.FLAG_IMMUTABLE));
        // rotate right intent
        Intent rotate_right_intent = new Intent(context, NavigateImageIntent.class);
        rotate_right_intent.putExtra("command", "rotate_right");
        rotate_right_intent.putExtra("widgetID", currentWidget);
        rotate_right_intent.setAction("navigate");
        rView.setOnClickPendingIntent(R.id.rotateRight_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "313"), rotate_right_intent, PendingIntent.FLAG_IMMUTABLE));
        //camera intent
        Intent camera_intent = new Intent(context, NavigateImageIntent.class);
        camera_intent.putExtra("command", "camera");
        camera_intent.putExtra("widgetID", currentWidget);
        camera_intent.setAction("navigate");
        // The camera button is still a broadcast to NavigateImageIntent; it does not start an
        // activity directly here.
        rView.setOnClickPendingIntent(R.id.camera_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "314"), camera_intent, PendingIntent.FLAG_IMMUTABLE));
        // start intent
        Intent start_intent = new Intent(context, NavigateImageIntent.class);
        start_intent.putExtra("command", "start");
        start_intent.putExtra("widgetID", currentWidget);
        start_intent.setAction("navigate");
        // Suffix 315 for the start command.
        rView.setOnClickPendingIntent(R.id.start_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "315"), start_intent, PendingIntent.FLAG_IMMUTABLE));
        //full_screen intent
        Intent full_screen_intent = new Intent(context, NavigateImageIntent.class);
        full_screen_intent.putExtra("command", "full_screen");
        full_screen_intent.putExtra("widgetID", currentWidget);
        full_screen_intent.setAction("navigate");
        // Kept in a variable because two views share it: the main full-screen button and the
        // miniature button.
        PendingIntent full_screen_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "316"), full_screen_intent, PendingIntent.FLAG_IMMUTABLE);
        rView.setOnClickPendingIntent(R.id.full_screen_image, full_screen_pending_intent);
        // Both views send the identical full_screen broadcast.
        rView.setOnClickPendingIntent(R.id.full_screen_miniature_button_immage, full_screen_pending_intent);
        //load new file intent
        Intent new_file_intent = new Intent(context, NavigateImageIntent.class);
        new_file_intent.putExtra("command", "load_new_file");
        new_file_intent.putExtra("widgetID", currentWidget);
        new_file_intent.setAction("navigate");
        // The click target is the new_pdf_epub_layout view, so a tap anywhere inside it sends
        // load_new_file.
        rView.setOnClickPendingIntent(R.id.new_pdf_epub_layout, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "317"), new_file_intent, PendingIntent.FLAG_IMMUTABLE));
        // purchase full intent
        Intent purchase_full_intent = new Intent(context, NavigateImageIntent.class);
        purchase_full_intent.putExtra("command", "purchase_full");
        purchase_full_intent.putExtra("widgetID", currentWidget);
        purchase_full_intent.setAction("navigate");
        // Suffix 318; purchs_image and upgrade_for_dolars share this PendingIntent.
        PendingIntent purchase_full_pending_intent = PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "318"), purchase_full_intent, PendingIntent.FLAG_IMMUTABLE);
        rView.setOnClickPendingIntent(R.id.purchs_image, purchase_full_pending_intent);
        // A tap on either view sends purchase_full with this widget's id.
        rView.setOnClickPendingIntent(R.id.upgrade_for_dolars, purchase_full_pending_intent);
        // purchase full intent
        Intent purchase_full_button_intent = new Intent(context, NavigateImageIntent.class);
        purchase_full_button_intent.putExtra("command", "purchase_full");
        purchase_full_button_intent.putExtra("widgetID", currentWidget);
        purchase_full_button_intent.setAction("navigate");
        // Same command and extras as the purchase intent above, but suffix 451 makes it a separate
        // PendingIntent, so purchase_full_button_image works independently of the two views above.
        rView.setOnClickPendingIntent(R.id.purchase_full_button_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "451"), purchase_full_button_intent, PendingIntent.FLAG_IMMUTABLE));
        // close add intent
        Intent close_add_intent = new Intent(context, NavigateImageIntent.class);
        close_add_intent.putExtra("command", "close_add");
        close_add_intent.putExtra("widgetID", currentWidget);
        close_add_intent.setAction("navigate");
        // Suffix 319 for close_add.
        rView.setOnClickPendingIntent(R.id.close_add_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "319"), close_add_intent, PendingIntent.FLAG_IMMUTABLE));
        //share file intent
        Intent share_file_intent = new Intent(context, NavigateImageIntent.class);
        share_file_intent.putExtra("widgetID", currentWidget);
        // The extras are set in the reverse order here, which has no effect; the receiver reads
        // them by key.
        share_file_intent.putExtra("command", "share");
        share_file_intent.setAction("navigate");
        // Suffix 320 for share.
        rView.setOnClickPendingIntent(R.id.share_file_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "320"), share_file_intent, PendingIntent.FLAG_IMMUTABLE));
        //select a file intent
        Intent select_a_file_intent = new Intent(context, NewFileActivity.class);
        // Starts the activity in a new task, since the launch comes from the widget rather than
        // from an existing activity of this app.
        select_a_file_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        select_a_file_intent.putExtra("widgetID", currentWidget);
        // Tells NewFileActivity which button opened it; these widget buttons pass the fixed value
        // "unknown".
        select_a_file_intent.putExtra("source_of_intent", "unknown");
        // getActivity launches the activity directly on tap. Its request code, with suffix 446,
        // matches only other activity PendingIntents, not the broadcasts.
        PendingIntent select_a_file_pending_intent = PendingIntent.getActivity(context, Integer.parseInt(currentWidget + "446"), select_a_file_intent, PendingIntent.FLAG_IMMUTABLE);
        rView.setOnClickPendingIntent(R.id.select_a_file_image, select_a_file_pending_intent);
        // Both the select-a-file button and the document_neselectat_layout_image view open the
        // same file-selection screen.
        rView.setOnClickPendingIntent(R.id.document_neselectat_layout_image, select_a_file_pending_intent);
        //tell other intent
        Intent tell_other_intent = new Intent(context, NavigateImageIntent.class);
        // This flag is set on a broadcast intent here; the receiver still gets a tell_other
        // command like the others.
        tell_other_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        tell_other_intent.putExtra("widgetID", currentWidget);
        tell_other_intent.putExtra("command", "tell_other");
        tell_other_intent.setAction("navigate");
        // Suffix 449 for tell_other.
        rView.setOnClickPendingIntent(R.id.tell_other_image, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "449"), tell_other_intent, PendingIntent.FLAG_IMMUTABLE));
        //settings intent
        Intent settings_intent = new Intent(context, NavigateImageIntent.class);
        settings_intent.putExtra("widgetID", currentWidget);
        // The view is named settings, but the command it sends is pick_color, and the receiver
        // matches on that command.
        settings_intent.putExtra("command", "pick_color");
        settings_intent.setAction("navigate");
        // Suffix 450; together with 302 to 320, 446, 449 and 451 it completes this widget's
        // distinct request codes.
        rView.setOnClickPendingIntent(R.id.settings, PendingIntent.getBroadcast(context, Integer.parseInt(currentWidget + "450"), settings_intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
