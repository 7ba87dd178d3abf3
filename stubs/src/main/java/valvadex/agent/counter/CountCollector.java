package valvadex.agent.counter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;

/**
 * Stand-in for the agent's counter collector: a daemon thread that every 5 seconds hands each
 * registered task, in order, a CounterPack1 with the current time.
 */
public class CountCollector {

    private static final long CYCLE_MILLIS = 5000;
    private static CountCollector instance;

    private final List<ICounterTask> tasks = new CopyOnWriteArrayList<ICounterTask>();

    public static synchronized CountCollector getInstance() {
        if (instance == null) {
            instance = new CountCollector();
            Thread t = new Thread("valvadex-count-collector") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(CYCLE_MILLIS);
                        } catch (InterruptedException e) {
                            return;
                        }
                        instance.cycle();
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
        return instance;
    }

    public void registerTask(ICounterTask task) {
        tasks.add(task);
    }

    private void cycle() {
        CounterPack1 pack = new CounterPack1();
        pack.time = System.currentTimeMillis();
        for (ICounterTask task : tasks) {
            try {
                task.process(pack);
            } catch (Throwable t) {
                Logger.println("CountCollector", task.getClass().getName() + " failed: " + t);
            }
        }
        Logger.println("CountCollector", "cycle done time=" + pack.time);
    }
}
