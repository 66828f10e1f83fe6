package lu.aldeza.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Custom fonts shipped in the assets folder fonts/.
 */
public class FontsManager {

    private static final String FONTS_FOLDER = "fonts/";

    private Context context;

    public FontsManager(Context context) {
        this.context = context;
    }

    /**
     * @param fontName - file name of the font
     * @return true when the font file is in the assets
     */
    public boolean isFontFileAvailable(String fontName) {
        try (InputStream font = context.getAssets().open(FONTS_FOLDER + fontName)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public Typeface createTypeFace(String fontName) {
        return Typeface.createFromAsset(context.getAssets(), FONTS_FOLDER + fontName);
    }
}
