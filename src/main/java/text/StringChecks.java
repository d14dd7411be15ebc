/*
 * Blank means null, or only characters that Character.isWhitespace accepts, as tested by
 * String.isBlank.
 */
package text;

public final class StringChecks {
    private StringChecks() {
    }

    /**
     * Null, empty and whitespace-only text all count as blank.
     */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().isBlank();
    }
}
