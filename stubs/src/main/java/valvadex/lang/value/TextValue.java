package valvadex.lang.value;

/**
 * Stand-in for the agent: a text value.
 */
public class TextValue implements Value {
    public final String value;

    public TextValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
