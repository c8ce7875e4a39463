/*
 * Tests the Services screen against the far end's feature server: call forwarding (unconditional,
 * busy, no answer), remote call control and its terminal choice. Each switch click sends a
 * request, shows a progress dialog while the answer is pending, and the screen then takes the
 * switch, destination and spinner values from what the far end reports back. Tests reach the
 * screen through the sliding menu with open(), which MessagingTest and PresenceTest reuse. FarEnd
 * is reset before each test and services are stopped after.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import farend.FarEnd;
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;

/** Services from the app's start: forwarding and remote call control through the far end's feature server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private MainActivity main;
    private Fragment services;

    @Before
    public void setUp() {
        // Clears far-end state left by an earlier test, such as forwarding set on the feature
        // server.
        FarEnd.get().reset();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /** Taps the sliding menu's row for the item; the screen it shows. */
    static Fragment open(MainActivity main, MenuItems item) {
        // Compares menu items by identity with the enum constant and clicks every matching row;
        // with no match, no click happens and whatever fragment already fills the container is
        // returned.
        ListView menu = ((ListFragment) main.getSupportFragmentManager().findFragmentByTag("sliding_menu")).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) {
                menu.performItemClick(null, i, i);
            }
        }
        AppTestSupport.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) services.getView().findViewById(id);
    }

    private static boolean progressShowing() {
        // True only while the most recent dialog is still showing; with no dialog yet it is false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void showsFarEndStateAndForwardsUnconditionally() {
        AppTestSupport.startLoggedIn("alice", "alice-pass");
        // busy forwarding set in an earlier session: the far end holds it, and the next start shows it
        FeatureCodes codes = FeatureCodes.getInstance();
        // Pushes busy-forwarding state to the far end as if an earlier session had set it; the
        // second login below must read it back from there.
        codes.subscribeXml(codes.createForwarding(Engine.getInstance().getDisplayName(), "cfb_switch", "38615551009", null, true).getBytes());
        AppTestSupport.idle();
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        services = open(main, MenuItems.Services);
        assertTrue(this.<Switch>view(R.id.cfb_switch).isChecked());
        assertEquals("38615551009", this.<EditText>view(R.id.cfb_destination).getText().toString());
        assertFalse(this.<Switch>view(R.id.cfu_switch).isChecked());

        this.<EditText>view(R.id.cfu_destination).setText("38615551008");
        this.<Switch>view(R.id.cfu_switch).performClick();
        // The progress dialog stays up only until the far end's answer has been handled.
        assertTrue(progressShowing());
        AppTestSupport.idle();
        assertFalse(progressShowing());
        assertTrue(this.<Switch>view(R.id.cfu_switch).isChecked());
        assertEquals("38615551008", FeatureCodesSettings.getInstance().getCfuDestinationNumber());

        // a destination the feature server refuses: its reason on that field, the switch stays off
        this.<EditText>view(R.id.cfnr_destination).setText("38615551001");
        this.<Switch>view(R.id.cfnr_switch).performClick();
        AppTestSupport.idle();
        assertFalse(this.<Switch>view(R.id.cfnr_switch).isChecked());
        // The server's refusal is shown as the destination field's error text.
        assertEquals("Invalid forward destination", this.<EditText>view(R.id.cfnr_destination).getError().toString());

        services.onOptionsItemSelected(new RoboMenuItem(R.id.services_help));
        AppTestSupport.idle();
        String help = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The help text is the feature-codes string formatted with the app's name.
        assertEquals(main.getString(R.string.feature_codes_help, main.getString(R.string.app_name)), help);
    }

    @Test
    public void branches() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        services = open(main, MenuItems.Services);
        // empty destination: the error, the switch back off, no request
        this.<Switch>view(R.id.cfb_switch).performClick();
        assertFalse(this.<Switch>view(R.id.cfb_switch).isChecked());
        assertEquals(main.getString(R.string.destination_number_required), this.<EditText>view(R.id.cfb_destination).getError().toString());
        // No dialog was ever shown, so no request left the app.
        assertNull(ShadowDialog.getLatestDialog());

        // no answer: a displayed 18 goes as 3 and comes back as 18
        Spinner ringCount = view(R.id.cfnr_ring_count);
        ringCount.setSelection(2);
        this.<EditText>view(R.id.cfnr_destination).setText("38615551008");
        this.<Switch>view(R.id.cfnr_switch).performClick();
        // Changing the spinner after the click but before idling shows that the spinner is reset
        // from the far end's answer, not kept from the user's last choice.
        ringCount.setSelection(0);
        AppTestSupport.idle();
        assertEquals("3", FeatureCodesSettings.getInstance().getCfnrRingCount());
        assertEquals("18", ringCount.getSelectedItem());
        assertTrue(this.<Switch>view(R.id.cfnr_switch).isChecked());

        // remote call control with the second terminal sends its DN
        Spinner terminal = view(R.id.rcc_terminal);
        terminal.setSelection(2);
        this.<Switch>view(R.id.rcc_switch).performClick();
        terminal.setSelection(1);
        AppTestSupport.idle();
        // Terminal position 2 is sent as its DN, and position 2 is restored even though 1 was
        // selected while the request was pending.
        assertEquals("38615559002", FeatureCodesSettings.getInstance().getRccTerminal());
        assertEquals(2, terminal.getSelectedItemPosition());
        assertTrue(this.<Switch>view(R.id.rcc_switch).isChecked());

        // cancelling the progress restores the last known state
        this.<EditText>view(R.id.cfu_destination).setText("38615551009");
        this.<Switch>view(R.id.cfu_switch).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // the cancel is handled before the far end's answer arrives
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time and stops as soon as the switch turns off or the
        // queue empties, so the check sees the state right after the cancel, before the far end's
        // answer is processed.
        while (this.<Switch>view(R.id.cfu_switch).isChecked() && !looper.isIdle()) {
            looper.runOneTask();
        }
        assertFalse(this.<Switch>view(R.id.cfu_switch).isChecked());
        // Drains the rest, including the far end's answer to the cancelled request.
        AppTestSupport.idle();

        // the picker fills the field it belongs to
        view(R.id.cfb_contact_picker).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseContactNumbersActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is asked for a single number, and the "number" extra of its result fills the
        // busy-forwarding destination.
        assertTrue(pick.intent.getBooleanExtra("isOneNumber", false));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("number", "38615551008"));
        AppTestSupport.idle();
        assertEquals("38615551008", this.<EditText>view(R.id.cfb_destination).getText().toString());
    }

    @Test
    public void pbxAccountWithoutTerminalsForwardsOnNoAnswerAndCannotTurnOnCallControl() {
        // bob's first account has PBX features but no terminals
        AppTestSupport.startLoginScreen();
        AppTestSupport.signIn("bob", "bob-pass");
        // Bob has more than one account, so signing in shows an account chooser dialog fragment
        // tagged ""; its first entry is chosen.
        AlertDialog chooser = (AlertDialog) ((DialogFragment) AppTestSupport.login.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        chooser.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits until the login activity finishes before returning to the main activity.
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.login.isFinishing();
            }
        });
        AppTestSupport.returnToMain();
        main = AppTestSupport.main;
        services = open(main, MenuItems.Services);
        // remote call control with no terminal to choose: the switch goes back off, nothing is sent
        this.<Switch>view(R.id.rcc_switch).performClick();
        // One assertion covers both outcomes: the switch is off and no progress dialog appeared.
        assertFalse(this.<Switch>view(R.id.rcc_switch).isChecked() || progressShowing());
        this.<EditText>view(R.id.cfnr_destination).setText("38615551001");
        // The same destination the server refused for alice is accepted here.
        this.<Switch>view(R.id.cfnr_switch).performClick();
        AppTestSupport.idle();
        assertTrue(this.<Switch>view(R.id.cfnr_switch).isChecked());
        // The ring-count spinner was never touched, and the stored count is "1".
        assertEquals("1", FeatureCodesSettings.getInstance().getCfnrRingCount());
    }
}
