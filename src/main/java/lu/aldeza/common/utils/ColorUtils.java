package lu.aldeza.common.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Colour conversions for the configuration's hexadecimal colours.
 */
public class ColorUtils {

    /**
     * @param hexaColor - RRGGBB or AARRGGBB, with or without "#"
     * @return a drawable of that colour
     */
    public static ColorDrawable convertHexaColorToDrawableColor(String hexaColor) {
        if (!hexaColor.startsWith("#")) {
            hexaColor = "#" + hexaColor;
        }
        return new ColorDrawable(Color.parseColor(hexaColor));
    }
}
