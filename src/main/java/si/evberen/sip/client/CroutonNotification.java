/*
 * Keeps one lazily created instance that shows a Crouton with the caller's text and style over the
 * activity that MainActivity.getActivity returns, so each notice can be styled on its own.
 */
package si.evberen.sip.client;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import si.evberen.sip.client.activities.MainActivity;

/**
 * Shows short in-app notices (croutons) on the main screen.
 */
public class CroutonNotification {

    private static CroutonNotification instance;

    public static CroutonNotification getInstance() {
        if (instance == null) {
            instance = new CroutonNotification();
        }
        return instance;
    }

    public void showCroutonMessage(String message, Style style) {
        Crouton.makeText(MainActivity.getActivity(), message, style).show();
    }
}
