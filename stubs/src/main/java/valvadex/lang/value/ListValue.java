package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the agent: an ordered list of values.
 */
public class ListValue implements Value {
    private final List<Object> list = new ArrayList<Object>();

    public void add(String value) {
        list.add(value);
    }

    public void add(long value) {
        list.add(value);
    }

    public void add(double value) {
        list.add(value);
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
