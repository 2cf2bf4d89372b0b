// Stand-in for the agent's configuration: a properties file (path from the system property
// valvadex.config, default valvadex.conf in the working folder), read again when its content
// changes, after which the ConfObservers run.
package valvadex.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static Configure instance;

    private final File file = new File(System.getProperty("valvadex.config", "valvadex.conf"));
    private volatile Properties props = read();

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            Thread watcher = new Thread(instance::watch, "valvadex-conf-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    public String getValue(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    public boolean getBoolean(String key, boolean def) {
        String value = props.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    private Properties read() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            // no file: every key takes its default
        }
        return p;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(500);
                Properties p = read();
                if (!p.equals(props)) {
                    props = p;
                    Logger.println("Configure", "reloaded " + file);
                    ConfObserver.run();
                }
            } catch (Throwable t) {
                Logger.println("Configure", t);
            }
        }
    }
}
