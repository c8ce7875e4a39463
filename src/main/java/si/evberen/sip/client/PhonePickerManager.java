package si.evberen.sip.client;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.data.PickedPhoneNumber;

/**
 * Lets picker buttons choose a number through ChooseContactNumbersActivity. Each button's tag is
 * the id of the field it fills; the chosen number is posted sticky as PickedPhoneNumber.
 */
public class PhonePickerManager {

    /**
     * Request code of the pick; MainActivity hands its result to onActivityResult.
     */
    public static final int PICK_PHONE_NUMBER = 104;

    private static PhonePickerManager instance;

    private int editTextViewId;

    public static PhonePickerManager getInstance() {
        if (instance == null) {
            instance = new PhonePickerManager();
        }
        return instance;
    }

    public void pick(final View view, List<ImageButton> buttons) {
        for (ImageButton button : buttons) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editTextViewId = (Integer) v.getTag();
                    Intent intent = new Intent(view.getContext(), ChooseContactNumbersActivity.class);
                    intent.putExtra("isOneNumber", true);
                    ((Activity) view.getContext()).startActivityForResult(intent, PICK_PHONE_NUMBER);
                }
            });
        }
    }

    public void onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            EventBus.getDefault().postSticky(new PickedPhoneNumber(editTextViewId, data.getStringExtra("number")));
        }
    }
}
