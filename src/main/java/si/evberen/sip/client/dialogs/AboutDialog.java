/*
 * Shows a dialog whose text is the about_info_text string formatted with the application name, the
 * build's version name and the engine revision string, in that order; OK just closes it.
 */
package si.evberen.sip.client.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import si.evberen.sip.client.BuildConfig;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;

/**
 * The About dialog: application name, version and engine revision.
 */
public class AboutDialog {

    public static void show(Activity activity) {
        View view = activity.getLayoutInflater().inflate(R.layout.about, null);
        TextView text = (TextView) view.findViewById(R.id.about_text);
        text.setText(activity.getString(R.string.about_info_text, EvberenSipClient.getApplicationName(),
                BuildConfig.VERSION_NAME, activity.getString(R.string.doubango_revision)));

        // Built and shown at once with nothing kept, so each call makes a new dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
