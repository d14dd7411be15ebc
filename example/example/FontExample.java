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

import font.FontFallbackLoader;
import fontfiles.FontFamilyEntry;
import fontfiles.FontFile;
import fontprovider.FontInfo;
import ir.telnetec.smyle.R;

/**
 * Calls the font loader as its caller does: the fonts a font provider found, given by URI, and
 * font resources by id (the app has none, so a non-font id shows the null answer). Each request
 * prints the style of the typeface it gets.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontExample {
    static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        FontFallbackLoader loader = new FontFallbackLoader(0);
        FontInfo[] found = {
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans.ttf")), 400, false, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans-Bold.ttf")), 700, false, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "DejaVuSans-Oblique.ttf")), 400, true, 0),
            new FontInfo(Uri.fromFile(new File(DEJAVU + "missing.ttf")), 900, false, 0),
        };
        String[] styles = {"normal", "bold", "italic", "bold italic"};
        for (int style = 0; style < styles.length; style++) {
            System.out.println("createFromFontInfo " + styles[style] + ": " + describe(loader.createFromFontInfo(context, found, style)));
        }
        FontFamilyEntry entry = new FontFamilyEntry(new FontFile[] {new FontFile(R.drawable.ic_stat_smyle, 400, false, 0, null)});
        System.out.println("createFromFamilyEntry, not a font: "
                + describe(loader.createFromFamilyEntry(context, entry, context.getResources(), 0)));
        System.out.println("createFromResourceFile, not a font: "
                + describe(loader.createFromResourceFile(context, context.getResources(), R.drawable.ic_stat_smyle, "", 0)));
    }

    static String describe(Typeface typeface) {
        return typeface == null ? "null" : "weight " + typeface.getWeight() + (typeface.isItalic() ? ", italic" : ", upright");
    }
}
