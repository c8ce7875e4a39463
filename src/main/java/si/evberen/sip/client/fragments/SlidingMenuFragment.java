package si.evberen.sip.client.fragments;

public class SlidingMenuFragment {
}
