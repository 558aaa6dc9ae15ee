/*
 * Loads images bundled on the classpath. When one is missing or unreadable it logs an error and
 * returns null instead of throwing.
 */
package md.ghesar;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Images bundled on the classpath.
 */
public final class Resource {

    private static final Logger logger = LoggerFactory.getLogger(Resource.class);

    private Resource() {
    }

    /**
     * Reads the image at an absolute classpath path such as "/applogo.png", fully loaded. Null
     * when it is missing or unreadable.
     */
    public static Image getImage(String path) {
        // A leading slash makes the path absolute; without it Class.getResource resolves the path
        // against this class's package.
        URL url = Resource.class.getResource(path);
        if (url == null) {
            logger.error("Image not found: {}", path);
            return null;
        }
        try {
            // ImageIO.read decodes the whole image before returning, and gives null when no
            // registered reader accepts the format.
            return ImageIO.read(url);
        } catch (IOException ex) {
            logger.error("Cannot read the image {}", path, ex);
            return null;
        }
    }
}
