package si.evberen.sip.client.listener;

/**
 * Receives the button and the account chosen in the SIP account selector dialog.
 */
public interface OnSipAccoundSelectorButtonClick {
    void onSipAccountSelectorButtonClick(int whichButton, int whichAccount);
}
