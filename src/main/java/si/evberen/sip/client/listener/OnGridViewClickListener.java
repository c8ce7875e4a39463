package si.evberen.sip.client.listener;

public interface OnGridViewClickListener {
}
