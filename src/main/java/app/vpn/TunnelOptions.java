/*
 * Holds the tunnel settings as final fields, compared by value: equals checks all four, and
 * hashCode folds them with multiplier 31, mapping booleans to 1231 or 1237. The no-argument form
 * means no kill switch, split mode OFF, an empty package list and IPv6 blocked. The packages list
 * is stored as passed, so its contents follow whoever else holds it.
 */
package app.vpn;

import java.util.Collections;
import java.util.List;

import checks.Checks;

public final class TunnelOptions {
    public final boolean blockIpv6;
    public final boolean killSwitch;

    public final List packages;

    public final SplitMode splitMode;

    public TunnelOptions() {
        this(false, SplitMode.OFF, Collections.emptyList(), true);
    }

    /**
     * Parameter order differs from field declaration order: kill switch, split mode, packages,
     * then IPv6 blocking.
     */
    public TunnelOptions(boolean killSwitch, SplitMode splitMode, List packages, boolean blockIpv6) {
        this.killSwitch = killSwitch;
        this.splitMode = splitMode;
        this.packages = packages;
        this.blockIpv6 = blockIpv6;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TunnelOptions)) {
            return false;
        }
        TunnelOptions tunnelOptions = (TunnelOptions) obj;
        if (this.killSwitch != tunnelOptions.killSwitch || this.splitMode != tunnelOptions.splitMode || !Checks.areEqual(this.packages, tunnelOptions.packages) || this.blockIpv6 != tunnelOptions.blockIpv6) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return ((this.packages.hashCode() + ((this.splitMode.hashCode() + ((this.killSwitch ? 1231 : 1237) * 31)) * 31)) * 31) + (this.blockIpv6 ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "TunnelOptions(killSwitch=" + this.killSwitch + ", splitMode=" + this.splitMode + ", packages=" + this.packages + ", blockIpv6=" + this.blockIpv6 + ")";
    }
}
