// Stand-in for the host platform's class: a time-of-day field, stored as seconds since midnight.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    /** The seconds of a time written HH:mm[:ss]; the key names the field in the error of a bad time. */
    public static int timeToSecond(Object value, String key) {
        String[] parts = String.valueOf(value).trim().split(":");
        try {
            int seconds = 0;
            for (int i = 0; i < 3; i++) {
                seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
            }
            return seconds;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a time in " + key + ": " + value, e);
        }
    }
}
