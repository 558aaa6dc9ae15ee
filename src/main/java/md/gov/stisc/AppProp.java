/*
 * Keeps integer settings in app.properties under .stisc in the user's home directory. Every read
 * and write reloads the whole file. Both public methods are synchronized on the class, so within
 * this JVM one write's load, modify and store is never interleaved with another call.
 */
package md.gov.stisc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application settings kept between runs in a properties file under the user's home.
 */
public final class AppProp {

    private static final Logger logger = LoggerFactory.getLogger(AppProp.class);

    /**
     * Resolved once, when the class loads, from the user.home system property.
     */
    private static final Path FILE = Paths.get(System.getProperty("user.home"), ".stisc", "app.properties");

    private AppProp() {
    }

    /**
     * Null when the setting is absent, not an integer, or the file cannot be read.
     */
    public static synchronized Integer getInt(String key) {
        String value = load().getProperty(key);
        if (value == null) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " reads as 42, while "4.2" or an empty
            // value is logged and treated as absent.
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            logger.warn("Setting {} is not an integer: {}", key, value);
            return null;
        }
    }

    /**
     * Rewrites the file with the other settings kept. A write failure is only logged.
     */
    public static synchronized void setInt(String key, int value) {
        Properties props = load();
        props.setProperty(key, Integer.toString(value));
        try {
            // Creates the .stisc directory on the first save. newOutputStream then truncates the
            // file and the full property set is written again.
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                props.store(out, null);
            }
        } catch (IOException ex) {
            logger.error("Cannot save the setting {}", key, ex);
        }
    }

    private static Properties load() {
        Properties props = new Properties();
        // A missing file is not an error: callers get empty Properties and so see every setting as
        // absent.
        if (Files.exists(FILE)) {
            try (InputStream in = Files.newInputStream(FILE)) {
                props.load(in);
            } catch (IOException ex) {
                logger.error("Cannot read {}", FILE, ex);
            }
        }
        return props;
    }
}
