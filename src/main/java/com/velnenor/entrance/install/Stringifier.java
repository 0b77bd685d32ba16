/*
 * Holds debug string helpers: a reflection dump of an object's m-prefixed fields framed by banner
 * lines, and a plain concatenation of strings.
 */
package com.velnenor.entrance.install;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;

public class Stringifier {

    private static final String TAG = "Entrance/Install";

    private static final String EQUALS_TO = " == ";

    private static final String FLUFFY_PRINTS = "\n==================================================\n";

    private static final String NEW_LINE = "\n";

    private static final String UNKNOWN = "unknown";

    private static final int EXPECTED_MODIFIERS = Modifier.PUBLIC | Modifier.STATIC;

    private LinkedHashMap<Integer, String> mMap;

    private Class<?> mClass;

    public Stringifier(Class<?> clazz, String prefix) {
        mMap = new LinkedHashMap<>();
        mClass = clazz;
        populateMap(prefix);
    }

    public String text(int flag) {
        return null;
    }

    private void populateMap(String prefix) {
    }

    /**
     * Only fields declared on the object's own runtime class are read, not inherited ones, and
     * setAccessible lets private fields be read. If a read fails, a message replaces the remaining
     * fields and the closing banner still follows. A null object throws NullPointerException.
     */
    public final static <T> String getPrintableStringOfMembers(T object) {
        StringBuilder sb = new StringBuilder(FLUFFY_PRINTS);
        final Class<? extends Object> clazz = object.getClass();
        try {
            sb.append(clazz.toString());
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getName().startsWith("m")) {
                    sb.append(NEW_LINE);
                    sb.append(field.getName());
                    sb.append(EQUALS_TO);
                    sb.append(field.get(object));
                }
            }
        } catch (IllegalArgumentException e) {
            sb.append("IllegalArgumentException was throws while creating printable string.");
        } catch (IllegalAccessException e) {
            sb.append("IllegalAccessException was throws while creating printable string.");
        }
        sb.append(FLUFFY_PRINTS);
        return sb.toString();
    }

    /**
     * Returns null when no strings are passed; otherwise it joins them in order, so ("ab", "c")
     * gives "abc", and a null element appears as the text null.
     */
    public static String createString(String ... strings) {
        String string = null;
        if (strings != null && strings.length != 0) {
            // Ten characters per argument is only the starting capacity; the builder grows as
            // needed.
            StringBuilder sb = new StringBuilder(10 * strings.length);
            for (String s : strings) {
                sb.append(s);
            }
            string = sb.toString();
        }
        return string;
    }
}
