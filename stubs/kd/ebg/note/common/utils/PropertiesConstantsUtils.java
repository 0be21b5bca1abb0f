package kd.ebg.note.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the host framework's constants: reads the plug-in's constants.properties (UTF-8)
 * from the class path.
 */
public class PropertiesConstantsUtils {
    private static final Properties CONSTANTS = new Properties();

    static {
        try (InputStream in = PropertiesConstantsUtils.class.getResourceAsStream("/constants.properties")) {
            CONSTANTS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("constants.properties unreadable", e);
        }
    }

    public static String getValue(String key) {
        return CONSTANTS.getProperty(key);
    }
}
