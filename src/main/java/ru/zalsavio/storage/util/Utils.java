/*
 * Helpers that turn an exception into text.
 */
package ru.zalsavio.storage.util;

public class Utils {

    private Utils() {
    }

    /**
     * Tries the exception's message, then its direct cause's message, then the class name, so it
     * never returns null.
     */
    public static String extractMessage(Exception e) {
        String error = e.getMessage();
        if (error != null) return error;
        Throwable t = e.getCause();
        if (t != null && t.getMessage() != null) return t.getMessage();
        return e.getClass().getName();
    }

    /**
     * Numbers only the causes, e.g. "1.msg\n"; an exception with no cause gives an empty string.
     */
    public static String extractMessageWithCause(Exception e) {
        StringBuilder sb = new StringBuilder();
        Throwable cause = e.getCause();
        int cnt = 1;
        while (cause != null) {
            sb.append(cnt).append(".").append(cause.getMessage()).append("\n");
            cause = cause.getCause();
            cnt++;
        }
        return sb.toString();
    }
}
