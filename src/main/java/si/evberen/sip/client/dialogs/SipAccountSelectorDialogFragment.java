package si.evberen.sip.client.dialogs;

public class SipAccountSelectorDialogFragment {
}
