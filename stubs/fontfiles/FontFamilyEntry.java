// Stand-in for AndroidX core's font family resource entry: not on Maven Central.
package fontfiles;

public final class FontFamilyEntry {
    public final FontFile[] fonts;

    public FontFamilyEntry(FontFile[] fonts) {
        this.fonts = fonts;
    }
}
