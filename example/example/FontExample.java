/*
 * Runs the font fallback loader under Robolectric with native graphics and prints the weight and
 * slant of each typeface it returns. The first set of requests gives it font-provider results as
 * file URIs. The last two give it a resource id that is not a font. One loader and one array of
 * found fonts serve all four style requests, so each printed line shows which of the same
 * candidates comes back for that style.
 */
package example;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import font.FontFallbackLoader;
import ir.telnetec.smyle.R;

/**
 * Calls the font loader as its caller does: the fonts a font provider found, given by URI, and
 * font resources by id (the app has none, so a non-font id shows the null answer). Each request
 * prints the style of the typeface it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontExample {
    /**
     * Directory holding the files the found entries point at; missing.ttf is not among them, so
     * one candidate cannot be opened.
     */
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        FontFallbackLoader loader = new FontFallbackLoader(0);
        // Four provider results: weight 400 upright, 700 upright, 400 italic, and a 900 whose file
        // does not exist, so a request can be matched against a weight that only an unreadable
        // file offers.
        FontInfo[] found = {
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans.ttf")), 0, 400, false, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans-Bold.ttf")), 0, 700, false, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans-Oblique.ttf")), 0, 400, true, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "missing.ttf")), 0, 900, false, 0),
        };
        // The index doubles as the Typeface style constant (0 normal, 1 bold, 2 italic, 3 bold
        // italic), which is why the loop passes style straight to createFromFontInfo.
        String[] styles = {"normal", "bold", "italic", "bold italic"};
        for (int style = 0; style < styles.length; style++) {
            System.out.println("createFromFontInfo " + styles[style] + ": " + describe(loader.createFromFontInfo(context, found, style)));
        }
        // A family whose one file is a drawable with an empty file name, so loading it as a font
        // cannot succeed.
        FontFamilyFilesResourceEntry entry = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {
            new FontFileResourceEntry("", 400, false, null, 0, R.drawable.ic_stat_smyle)});
        System.out.println("createFromFamilyEntry, not a font: "
                + describe(loader.createFromFamilyEntry(context, entry, context.getResources(), 0)));
        System.out.println("createFromResourceFile, not a font: "
                + describe(loader.createFromResourceFile(context, context.getResources(), R.drawable.ic_stat_smyle, "", 0)));
    }

    /**
     * Text for a result, null included; for example, a bold upright face prints "weight 700,
     * upright".
     */
    static String describe(Typeface typeface) {
        return typeface == null ? "null" : "weight " + typeface.getWeight() + (typeface.isItalic() ? ", italic" : ", upright");
    }
}
