/*
 * Orders app entry maps by launchability first and then by label ignoring case, so launchable apps
 * come first and each group is alphabetical.
 */
package app.vpn;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

public final class LabelComparator implements Comparator<Map<String, Object>> {
    public final LaunchableComparator primary;

    public LabelComparator(LaunchableComparator primary) {
        this.primary = primary;
    }

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        int launchableOrder = this.primary.compare(first, second);
        if (launchableOrder != 0) {
            return launchableOrder;
        }
        // Lowercasing under Locale.ROOT keeps the order independent of the device language; each
        // entry needs a String label, which the entry mapper supplies by falling back to the
        // package name.
        Locale locale = Locale.ROOT;
        String firstLabel = ((String) first.get("label")).toLowerCase(locale);
        String secondLabel = ((String) second.get("label")).toLowerCase(locale);

        int result;
        if (firstLabel == secondLabel) {
            result = 0;
        } else {
            result = firstLabel.compareTo(secondLabel);
        }

        return result;
    }
}
