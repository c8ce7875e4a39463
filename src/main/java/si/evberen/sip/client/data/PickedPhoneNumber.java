package si.evberen.sip.client.data;

/**
 * A number chosen through PhonePickerManager, posted sticky on EventBus for the field
 * (edit text view id) it belongs to.
 */
public class PickedPhoneNumber {

    private final int editTextViewId;
    private final String number;

    public PickedPhoneNumber(int editTextViewId, String number) {
        this.editTextViewId = editTextViewId;
        this.number = number;
    }

    public int getEditTextViewId() {
        return editTextViewId;
    }

    public String getNumber() {
        return number;
    }
}
