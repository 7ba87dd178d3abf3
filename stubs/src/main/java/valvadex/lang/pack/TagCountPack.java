package valvadex.lang.pack;

import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;

/**
 * Stand-in for the agent: a stat pack of tags and numeric fields under a category.
 */
public class TagCountPack {
    public String category;
    public long time;
    public MapValue tags = new MapValue();
    public MapValue fields = new MapValue();

    public void putTag(String key, String value) {
        tags.put(key, value);
    }

    public void put(String key, long value) {
        fields.put(key, value);
    }

    public void put(String key, double value) {
        fields.put(key, value);
    }

    public void put(String key, Value value) {
        fields.put(key, value);
    }
}
