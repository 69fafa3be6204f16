// Part of the stand-in for the Paper server (not Paper itself): only what DeadCycle calls.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("colour out of range");
        }
        this.red = red; this.green = green; this.blue = blue;
    }
    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }
    public int asRGB() { return red << 16 | green << 8 | blue; }
    @Override
    public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }
    @Override
    public int hashCode() { return asRGB(); }
}
