/*
 * Holds one colour as a packed ARGB int, with alpha in the top byte. Lightness is changed through
 * an HSL round trip that subclasses supply: toHsl fills index 2 with lightness, the code alters it
 * and clamps it to 0..1, and fromHsl repacks the result into argb.
 */
package com.garvarix.passwallet.common;

abstract public class ArgbColor {

    public static int extractAlpha(int argb) {
        // The unsigned shift fills with zeros, so no mask is needed; 0x80FF0000 gives 128, not a
        // negative value.
        return (argb >>> 24);
    }

    public static int extractRed(int argb) {
        return (argb >> 16) & 0xFF;
    }

    public static int extractGreen(int argb) {
        return (argb >> 8) & 0xFF;
    }

    public static int extractBlue(int argb) {
        return (argb) & 0xFF;
    }

    public int argb;

    public int getBlue() {
        return extractBlue(argb);
    }

    public float getAverageChannel() {
        // The sum is divided in int arithmetic before widening, so channels 10, 20 and 31 give 20,
        // not 20.33.
        return (getGreen() + getBlue() + getRed()) / 3;
    }

    public float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    public int getArgb() {
        return argb;
    }

    public int getRed() {
        return extractRed(argb);
    }

    public int getGreen() {
        return extractGreen(argb);
    }

    public ArgbColor(int color) {
        argb = color;
    }

    public void setArgb(int value) {
        argb = value;
    }

    public abstract void toHsl(int argb, float hsl[]);

    public abstract int fromHsl(float hsl[]);

    public static int packArgb(int alpha, int red, int green, int blue) {
        return
                (alpha << 24) | (red << 16)
                        | (green << 8) | blue;
    }

    public static int argbOf(int alpha, int red, int green, int blue) {
        return packArgb(alpha, red, green, blue);
    }

    public void adjustLightness(float videFactor) {
        float hsl[] = new float[3];

        toHsl(argb, hsl);
        float lightness = hsl[2];
        hsl[2] = clamp(lightness * videFactor);
        argb = fromHsl(hsl);

    }

    public void boostContrast() {

        float hsl[] = new float[3];
        toHsl(argb, hsl);

        float lightness = hsl[2];

        float average = getAverageChannel();

        // The threshold is 30% of 256, which is 76.8, and below it the colour becomes opaque
        // white. Above it, lightness 0.2 flips to 0.8 and lightness 0.6 drops to 0.1.
        if (average >= (30f / 100f * 256f)) {

            if (lightness <= 30f / 100f)
                lightness = (1f - lightness);
            else
                lightness -= 50f / 100f;

            hsl[2] = clamp(lightness);
            argb = fromHsl(hsl);
        } else {
            argb = argbOf(0xFF, 0xFF, 0xFF, 0xFF);
        }

    }

}
