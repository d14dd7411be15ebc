/*
 * Three modes for the package list in TunnelOptions, with OFF as its default, plus one shared
 * companion object.
 */
package app.vpn;

public enum SplitMode {
    OFF,
    INCLUDE,
    EXCLUDE;

    public static final SplitModeCompanion companion = new SplitModeCompanion();
}
