// Stand-in for AndroidX core's typeface implementation base class: its own is package-private in
// AndroidX core, so it can't be extended from here.
package typeface;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

/**
 * AndroidX's base implementation is a concrete class with default bodies, while here every factory
 * method is abstract.
 */
public abstract class TypefaceBase {
    public final int kind;

    protected TypefaceBase(int kind) {
        this.kind = kind;
    }

    public abstract Typeface createFromFamilyEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromResourceFile(Context context, Resources resources, int resourceId, String path, int style);
}
