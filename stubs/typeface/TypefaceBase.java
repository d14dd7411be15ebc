// Stand-in for AndroidX core's typeface implementation base class: not on Maven Central.
package typeface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import fontfiles.FontFamilyEntry;
import fontprovider.FontInfo;

public abstract class TypefaceBase {
    public final int kind;

    protected TypefaceBase(int kind) {
        this.kind = kind;
    }

    public abstract Typeface createFromFamilyEntry(Context context, FontFamilyEntry entry, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromResourceFile(Context context, Resources resources, int resourceId, String path, int style);
}
