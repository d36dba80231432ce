// Stand-in for the host platform's class: system properties (the JVM's, for every tenant).
package kd.bos.session;

public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }

    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
