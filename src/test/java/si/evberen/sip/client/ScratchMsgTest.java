package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import si.evberen.sip.client.activities.ChooseContactNumbersActivity;

@RunWith(RobolectricTestRunner.class)
public class ScratchMsgTest {
    @Test
    public void chooser() {
        AppTestSupport.startLoggedIn("alice", "alice-pass");
        ChooseContactNumbersActivity c = Robolectric.buildActivity(ChooseContactNumbersActivity.class, new Intent().putExtra("chatType", 2)).setup().get();
        final ListView numbers = (ListView) c.findViewById(android.R.id.list);
        AppTestSupport.idleUntil(() -> numbers.getAdapter().getCount() > 0);
        System.out.println("SCR rows=" + numbers.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            android.view.View v = numbers.getAdapter().getView(i, null, numbers);
            System.out.println("SCR " + ((TextView) v.findViewById(R.id.activity_choose_contact_numbers_item_textView_capital)).getText() + "|" + v.findViewById(R.id.activity_choose_contact_numbers_item_textView_capital).getVisibility() + "|" + ((TextView) v.findViewById(R.id.activity_choose_contact_numbers_item_textView_displayname)).getText());
        }
        c.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_number));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.action_add_number)).setText(" 123 ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
        numbers.performItemClick(null, 0, 0);
        System.out.println("SCR chosen=" + ((TextView) c.findViewById(R.id.activity_choose_contact_numbers_choosen_numbers)).getText());
        c.findViewById(R.id.doneButton).performClick();
        System.out.println("SCR result=" + shadowOf(c).getResultCode() + " " + shadowOf(c).getResultIntent().getStringExtra("number") + " " + shadowOf(c).getResultIntent().getIntExtra("chatType", 0));
        AppTestSupport.stopServices();
    }
}
