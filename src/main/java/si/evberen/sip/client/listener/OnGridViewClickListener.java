package si.evberen.sip.client.listener;

/**
 * A cell of a grid (the emoticon popup) was tapped.
 */
public interface OnGridViewClickListener {

    void click(int position);
}
