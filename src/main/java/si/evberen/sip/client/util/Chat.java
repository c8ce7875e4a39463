package si.evberen.sip.client.util;

import java.util.LinkedHashMap;
import java.util.Map;

import si.evberen.sip.client.R;

/**
 * Emoticons of the chat: each emoticon text with its icon. Messages carry the text; the popup shows
 * the icons in this order. The order is fixed: texts that contain another one come first.
 */
public class Chat {

    public static final Map<String, Integer> emotionIcons = new LinkedHashMap<>();

    // the icon of each emoticon text as a character, for places that show plain text
    private static final Map<String, String> emotionCharacters = new LinkedHashMap<>();

    private static Chat instance;

    static {
        add(">:)", R.drawable.devil, "\uD83D\uDE08");
        add(">:(", R.drawable.mad, "\uD83D\uDE20");
        add(":)", R.drawable.smile, "\uD83D\uDE42");
        add(":(", R.drawable.sad, "\uD83D\uDE41");
        add(";)", R.drawable.wink, "\uD83D\uDE09");
        add(":D", R.drawable.laugh, "\uD83D\uDE04");
        add("^_^", R.drawable.happy, "\uD83D\uDE0A");
        add(":P", R.drawable.tounge, "\uD83D\uDE1B");
        add("8)", R.drawable.cool, "\uD83D\uDE0E");
        add(":'(", R.drawable.crying, "\uD83D\uDE2D");
        add(":,(", R.drawable.tear, "\uD83D\uDE22");
        add("<3", R.drawable.love, "\uD83D\uDE0D");
        add(":O", R.drawable.ohhhh, "\uD83D\uDE2E");
        add(":-O", R.drawable.shocking, "\uD83D\uDE32");
        add(":-@", R.drawable.ahhhh, "\uD83D\uDE2B");
        add(":S", R.drawable.huh, "\uD83D\uDE15");
        add(":?", R.drawable.what, "\uD83E\uDD14");
        add(":$", R.drawable.blush, "\uD83D\uDE33");
        add("|-)", R.drawable.sleep, "\uD83D\uDE34");
        add(":&", R.drawable.sick, "\uD83E\uDD22");
        add("(scary)", R.drawable.scary, "\uD83D\uDE28");
        add("(grin)", R.drawable.scary_smile, "\uD83D\uDE2C");
        add("(doh)", R.drawable.doh, "\uD83E\uDD26");
        add("(n)", R.drawable.bad, "\uD83D\uDC4E");
        add("\\o/", R.drawable.woot, "\uD83D\uDE4C");
        add("(alien)", R.drawable.alien, "\uD83D\uDC7D");
        add("(ninja)", R.drawable.ninja, "\uD83E\uDD77");
    }

    private static void add(String text, int icon, String character) {
        emotionIcons.put(text, icon);
        emotionCharacters.put(text, character);
    }

    public static Chat getInstance() {
        if (instance == null) {
            instance = new Chat();
        }
        return instance;
    }

    /**
     * The text with each emoticon text replaced by its icon character, in the order of emotionIcons.
     */
    public String replaceEmotionTextWithEmotionIcons(String text) {
        if (text == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : emotionCharacters.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }
}
