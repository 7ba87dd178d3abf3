package valvadex.lang.pack;

/**
 * Stand-in for the agent: the pack a counter cycle hands to each task.
 */
public class CounterPack1 {
    public long time;
}
