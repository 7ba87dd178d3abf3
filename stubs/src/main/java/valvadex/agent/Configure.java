package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

/**
 * Stand-in for the agent's configuration. Reads a properties file: the path in the system property
 * valvadex.conf, else valvadex.conf in the working directory; no file means the defaults. A daemon
 * thread reads the file again every half second and, when its settings changed, runs the
 * ConfObserver runnables.
 */
public class Configure {

    private static Configure instance;

    private volatile Properties props;

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            Thread watcher = new Thread("valvadex-conf-watcher") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                        instance.reload();
                    }
                }
            };
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    private Configure() {
        props = read();
    }

    private void reload() {
        Properties now = read();
        if (!now.equals(props)) {
            props = now;
            ConfObserver.run();
        }
    }

    private static Properties read() {
        Properties p = new Properties();
        File file = new File(System.getProperty("valvadex.conf", "valvadex.conf"));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (Exception e) {
                Logger.println("Configure", "cannot read " + file + ": " + e);
            }
        }
        return p;
    }

    public String getValue(String key, String def) {
        String v = props.getProperty(key);
        return v == null ? def : v.trim();
    }

    public boolean getBoolean(String key, boolean def) {
        String v = getValue(key, null);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    public int getInt(String key, int def) {
        String v = getValue(key, null);
        try {
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
