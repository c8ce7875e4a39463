package si.evberen.sip.client.listener;

/**
 * Receives the button and the account chosen in the SIP account selector dialog.
 */
public interface OnSipAccountSelectorButtonClick {
    void onSipAccountSelectorButtonClick(int whichButton, int whichAccount);
}
