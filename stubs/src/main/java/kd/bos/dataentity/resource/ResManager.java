/* Stand-in of the host platform's text resources: each text is given back as it is written. */
package kd.bos.dataentity.resource;

public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String key, String project, Object... args) {
        return text;
    }
}
