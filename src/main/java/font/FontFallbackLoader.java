/*
 * Builds platform Typeface objects from three font sources using Font, FontFamily and
 * Typeface.CustomFallbackBuilder: a font family resource entry, font provider results opened as
 * file descriptors, and a single font resource. The family builders skip fonts that fail with
 * IOException and return null when none load. They set the typeface style to that of the member
 * closest to the requested bold and italic bits, as scored by styleDistance. Any other exception
 * inside a builder method also yields null.
 */
package font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import typeface.TypefaceBase;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.IOException;

public final class FontFallbackLoader extends TypefaceBase {

    /**
     * Each resource entry becomes a Font carrying its weight, slant, TTC index and variation
     * settings; the first font that loads starts the family builder, and later ones are added to
     * it.
     */
    @Override
    public final Typeface createFromFamilyEntry(Context context, FontFamilyFilesResourceEntry fontFamilyEntry, Resources resources, int style) {
        try {
            FontFileResourceEntry[] fonts = fontFamilyEntry.getEntries();
            FontFamily.Builder builder = null;
            for (FontFileResourceEntry font : fonts) {
                try {

                    Font member = new Font.Builder(resources, font.getResourceId()).setWeight(font.getWeight()).setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(font.getTtcIndex()).setFontVariationSettings(font.getVariationSettings()).build();
                    if (builder == null) {
                        builder = new FontFamily.Builder(member);
                    } else {
                        builder.addFont(member);
                    }
                } catch (IOException ignored) {
                }
            }
            // A null builder means the entry list was empty or every entry failed to load, so no
            // family can be built.
            if (builder == null) return null;
            FontFamily fontFamily = builder.build();
            return new Typeface.CustomFallbackBuilder(fontFamily).setStyle(findBestFont(fontFamily, style).getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Provider fonts are opened read-only through the content resolver, and try-with-resources
     * closes each descriptor once its Font is built. Entries with no descriptor or with an
     * IOException are skipped, and variation settings are not applied on this path.
     */
    @Override
    public final Typeface createFromFontInfo(Context context, FontInfo[] fontInfos, int style) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (FontInfo fontInfo : fontInfos) {
                try (ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(fontInfo.getUri(), "r", null)) {
                    if (parcelFileDescriptor == null) {
                        continue;
                    }
                    Font font = new Font.Builder(parcelFileDescriptor).setWeight(fontInfo.getWeight()).setSlant(fontInfo.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(fontInfo.getTtcIndex()).build();
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (IOException e) {

                }
            }
            if (builder == null) return null;
            FontFamily fontFamily = builder.build();
            return new Typeface.CustomFallbackBuilder(fontFamily).setStyle(findBestFont(fontFamily, style).getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a single resource font with default attributes, and the typeface takes that font's
     * own style, so the style and path arguments do not affect the result.
     */
    @Override
    public final Typeface createFromResourceFile(Context context, Resources resources, int resourceId, String path, int style) {
        try {
            Font font = new Font.Builder(resources, resourceId).build();
            FontFamily fontFamily = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(fontFamily).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scores every font against the requested style and keeps the first one with the lowest score,
     * so ties go to the earlier font. For example, BOLD targets weight 700 upright: a 400 upright
     * font scores 3 and a 700 italic font scores 2, so the italic bold font wins. The family must
     * hold at least one font.
     */
    public static Font findBestFont(FontFamily fontFamily, int style) {
        FontStyle targetStyle = new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL, (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        Font bestFont = fontFamily.getFont(0);
        int bestScore = styleDistance(targetStyle, bestFont.getStyle());
        for (int i = 1; i < fontFamily.getSize(); i++) {
            Font currentFont = fontFamily.getFont(i);
            int score = styleDistance(targetStyle, currentFont.getStyle());
            if (score < bestScore) {
                bestScore = score;
                bestFont = currentFont;
            }
        }
        return bestFont;
    }

    public static int styleDistance(FontStyle target, FontStyle actual) {
        // Each full 100 of weight difference adds 1 and a slant mismatch adds 2, so a slant
        // mismatch weighs as much as 200 of weight; integer division drops partial steps, so 450
        // against 400 adds 0.
        return (Math.abs(target.getWeight() - actual.getWeight()) / 100) + (target.getSlant() == actual.getSlant() ? 0 : 2);
    }

    /**
     * The kind value is passed unchanged to the TypefaceBase constructor.
     */
    public FontFallbackLoader(int kind) {
        super(kind);
    }
}
