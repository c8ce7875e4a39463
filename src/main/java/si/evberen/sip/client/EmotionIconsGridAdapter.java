/*
 * Feeds a grid with one image cell per key of Chat.emotionIcons, whose values are drawable
 * resource ids. The keys are copied into a list once, at construction, so a position indexes that
 * list and getView looks the key back up in the map to decode its bitmap. A tap on a cell reports
 * only its position to the listener. Callers can turn that position back into the key through
 * getItem or getIcons.
 */
package si.evberen.sip.client;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.listener.OnGridViewClickListener;
import si.evberen.sip.client.util.Chat;

public class EmotionIconsGridAdapter extends BaseAdapter {

    /**
     * Keys in the map's iteration order at construction time; entries added to the map later do
     * not appear here.
     */
    private ArrayList<String> icons = new ArrayList<>();
    private OnGridViewClickListener listener;

    public EmotionIconsGridAdapter(OnGridViewClickListener listener){
        super();
        this.listener = listener;
        insertEmotionIcons();
    }

    private void insertEmotionIcons() {
        for(Map.Entry<String, Integer> entry : Chat.emotionIcons.entrySet()) {
            icons.add(entry.getKey());
        }
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public String getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) MainActivity.getActivity().getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.emotion_icons_item, null);
        }

        ImageView imageView = (ImageView) v.findViewById(R.id.emotion_icon);
        imageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.getActivity().getResources(),
                Chat.emotionIcons.get(icons.get(position))));
        // The listener is set again on every bind, so a recycled cell reports its current position
        // rather than the one it was first built for.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.click(position);
            }
        });

        return v;
    }

    /**
     * Get emotions icons list
     */
    public ArrayList<String> getIcons(){
        return icons;
    }
}
