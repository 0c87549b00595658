// Stand-in for the VoIP engine's statistics messages to its servers (the maker's native library); sent messages are kept in memory.
package JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeyValueDataMessageBuilder {
    /** Every message sent, in order. */
    public static final List<KeyValueDataMessageBuilder> sent = Collections.synchronizedList(new ArrayList<>());

    public final String category;
    public final Map<String, Object> values = new LinkedHashMap<>();

    private KeyValueDataMessageBuilder(String category) {
        this.category = category;
    }

    public static KeyValueDataMessageBuilder Create(String category) {
        return new KeyValueDataMessageBuilder(category);
    }

    public void Add(String key, String value) {
        values.put(key, value);
    }

    public void Add(String key, int value) {
        values.put(key, value);
    }

    public void Send() {
        sent.add(this);
    }

    /** Nothing native to free here. */
    public void Release() {
    }
}
