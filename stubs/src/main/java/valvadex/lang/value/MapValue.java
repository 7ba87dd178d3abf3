package valvadex.lang.value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the agent: named values that keep the order they were put in.
 */
public class MapValue implements Value {
    private final Map<String, Object> map = new LinkedHashMap<String, Object>();

    public void put(String key, String value) {
        map.put(key, new TextValue(value));
    }

    public void put(String key, long value) {
        map.put(key, value);
    }

    public void put(String key, double value) {
        map.put(key, value);
    }

    public void put(String key, Value value) {
        map.put(key, value);
    }

    public ListValue newList(String key) {
        ListValue list = new ListValue();
        map.put(key, list);
        return list;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
