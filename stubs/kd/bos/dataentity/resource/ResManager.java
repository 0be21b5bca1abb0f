package kd.bos.dataentity.resource;

/**
 * Stand-in for the host framework's resource manager: it has no translations, so every string is
 * returned as the text the caller gives.
 */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
