/*
 * Sets up the login screen's links and help button from build-time flags and URLs. The links
 * wrapper and the information button are each shown or hidden by their own flag. Each link is
 * either enabled and opens its URL through the activity, or disabled with a disabled style when
 * its URL is empty. The information button opens a dialog with a fixed help text and a button that
 * only closes it.
 */
package si.evberen.sip.client;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The forgotten-password and register links and the information button of the login screen, as
 * the build's flags and URLs set them.
 */
public class LoginScreenLinksUtils {

    public static void init(final LoginScreenActivity activity, View root) {
        root.findViewById(R.id.forgotten_password_register_wrapper)
                .setVisibility(BuildConfig.DISPLAY_LOGIN_LINKS ? View.VISIBLE : View.GONE);
        // The links are set up even while their wrapper is hidden, so turning the flag on needs no
        // other change.
        initLink(activity, (TextView) root.findViewById(R.id.forgotten_password), BuildConfig.FORGOTTEN_PASSWORD_URL);
        initLink(activity, (TextView) root.findViewById(R.id.register), BuildConfig.REGISTER_URL);

        View information = root.findViewById(R.id.information_button);
        information.setVisibility(BuildConfig.DISPLAY_LOGIN_INFO ? View.VISIBLE : View.GONE);
        information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.login_screen_information_help)
                        .setPositiveButton(R.string.done_button, null)
                        .show();
            }
        });
    }

    /** A link without a URL is shown disabled. */
    private static void initLink(final LoginScreenActivity activity, TextView link, final String url) {
        // Null and empty URLs both count as missing, and the link then gets no click listener.
        if (TextUtils.isEmpty(url)) {
            link.setEnabled(false);
            link.setTextAppearance(activity, R.style.TextViewLinkDisabled);
            return;
        }
        // The style is set on enabled links too, so each link's look follows whether it has a URL.
        link.setTextAppearance(activity, R.style.TextViewLink);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.openURL(url);
            }
        });
    }
}
