package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

/**
 * Stand-in for the agent: a task that the counter collector runs on every cycle.
 */
public interface ICounterTask {
    void process(CounterPack1 pack);
}
