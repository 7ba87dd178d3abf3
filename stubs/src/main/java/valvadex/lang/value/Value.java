package valvadex.lang.value;

/**
 * Stand-in for the agent: a value held in a pack.
 */
public interface Value {
}
