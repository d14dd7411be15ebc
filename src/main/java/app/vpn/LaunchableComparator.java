/*
 * Compares two app entry maps by their Boolean launchable value alone, returning zero when the
 * flags match.
 */
package app.vpn;

import java.util.Comparator;
import java.util.Map;

public final class LaunchableComparator implements Comparator<Map<String, Object>> {
    // Launchable apps sort first
    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        // Negating the flag lets Boolean.compareTo, where false precedes true, put launchable
        // first: a launchable entry against a non-launchable one gives false.compareTo(true),
        // which is negative; a missing key fails on unboxing.
        Boolean firstNotLaunchable = !(Boolean) first.get("launchable");
        Boolean secondNotLaunchable = !(Boolean) second.get("launchable");

        int result;
        if (firstNotLaunchable == secondNotLaunchable) {
            result = 0;
        } else {
            result = firstNotLaunchable.compareTo(secondNotLaunchable);
        }

        return result;
    }
}
