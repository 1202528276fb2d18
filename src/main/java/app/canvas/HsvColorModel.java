/*
 * Backs the colour model's hue conversions with Android's HSV routines, so the three-element
 * arrays hold hue, saturation and value.
 */
package app.canvas;

import android.graphics.Color;

import com.garvarix.passwallet.common.ArgbColor;

public class HsvColorModel extends ArgbColor {

    public HsvColorModel(int color) {
        super(color);
    }

    @Override
    public void toHsl(int color, float[] hsl) {
        Color.colorToHSV(color, hsl);
    }

    @Override
    public int fromHsl(float[] hsl) {
        return Color.HSVToColor(hsl);
    }
    
}
