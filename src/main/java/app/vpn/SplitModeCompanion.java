package app.vpn;

/**
 * SplitMode's companion; it holds no members.
 */
public final class SplitModeCompanion {
}
