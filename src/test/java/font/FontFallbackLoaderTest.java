/*
 * Tests FontFallbackLoader under Robolectric's native graphics mode with the host machine's DejaVu
 * font files, which must exist for the tests to pass. The tests check that a requested style picks
 * the closest member that can be opened, that resources which are not fonts give null, and how
 * style distance and ties are scored.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;
import ir.telnetec.smyle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontFallbackLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FontFallbackLoader loader = new FontFallbackLoader(0);

    /**
     * Builds a font-provider result that points at a DejaVu file by path and carries the weight
     * and italic flag the loader matches against.
     */
    private static FontInfo found(String file, int weight, boolean italic) {
        return new FontInfo(Uri.fromFile(new File("/usr/share/fonts/truetype/dejavu/" + file)), 0, weight, italic, 0);
    }

    /**
     * Every Font here comes from the same regular file and differs only in the weight set on the
     * builder, so ties depend on weight and order alone.
     */
    private static Font font(int weight) throws Exception {
        File file = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            return new Font.Builder(fd).setWeight(weight).build();
        }
    }

    @Test
    public void fontInfoGivesTheNearestMemberAndSkipsWhatCantBeOpened() {
        // The first entry claims bold italic but has no file, so a bold or italic request must
        // skip it and settle on the real bold or oblique member.
        FontInfo[] fonts = {
            found("missing.ttf", 700, true),
            found("DejaVuSans.ttf", 400, false),
            found("DejaVuSans-Bold.ttf", 700, false),
            found("DejaVuSans-Oblique.ttf", 400, true),
        };
        Typeface bold = loader.createFromFontInfo(context, fonts, Typeface.BOLD);
        assertEquals(700, bold.getWeight());
        Typeface italic = loader.createFromFontInfo(context, fonts, Typeface.ITALIC);
        assertTrue(italic.isItalic());
        assertEquals(400, loader.createFromFontInfo(context, fonts, Typeface.NORMAL).getWeight());
        // When no entry can be opened, the loader returns null instead of throwing.
        assertNull(loader.createFromFontInfo(context, new FontInfo[] {fonts[0]}, Typeface.NORMAL));
    }

    @Test
    public void resourceThatIsNotAFontGivesNull() {
        // The entry names a drawable, not a font, so both the family-entry path and the
        // single-resource path must return null.
        FontFamilyFilesResourceEntry entry = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {
            new FontFileResourceEntry("", 400, false, null, 0, R.drawable.ic_stat_smyle)});
        assertNull(loader.createFromFamilyEntry(context, entry, context.getResources(), Typeface.NORMAL));
        assertNull(loader.createFromResourceFile(context, context.getResources(), R.drawable.ic_stat_smyle, "", Typeface.NORMAL));
    }

    @Test
    public void styleDistanceAndTies() throws Exception {
        // A weight gap of 300 plus a slant change must score 5, while a weight gap of 50 alone
        // must score 0.
        assertEquals(5, FontFallbackLoader.styleDistance(new FontStyle(700, FontStyle.FONT_SLANT_UPRIGHT),
                new FontStyle(400, FontStyle.FONT_SLANT_ITALIC)));
        assertEquals(0, FontFallbackLoader.styleDistance(new FontStyle(450, FontStyle.FONT_SLANT_UPRIGHT),
                new FontStyle(400, FontStyle.FONT_SLANT_UPRIGHT)));
        // Weights 500 and 300 are both 200 from the normal weight 400, so the tie goes to the font
        // added first: 500 here, and 300 in the reversed family below.
        FontFamily tied = new FontFamily.Builder(font(500)).addFont(font(300)).build();
        assertEquals(500, FontFallbackLoader.findBestFont(tied, Typeface.NORMAL).getStyle().getWeight());
        assertEquals(300, FontFallbackLoader.findBestFont(new FontFamily.Builder(font(300)).addFont(font(500)).build(),
                Typeface.NORMAL).getStyle().getWeight());
    }
}
