// Stand-in for the io.jeo.map.RGB the product imports (no served jar has io.jeo.map): a colour
// with 0-255 components, read from CartoCSS colour text.
package io.jeo.map;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RGB {
    public static final RGB black = new RGB(0, 0, 0, 255);
    public static final RGB red = new RGB(255, 0, 0, 255);

    static final Map<String, Integer> NAMED = new HashMap<String, Integer>();
    static {
        String[] names = {"black", "white", "red", "green", "blue", "yellow", "cyan", "magenta",
                "gray", "grey", "orange", "purple", "brown", "pink"};
        int[] rgbs = {0x000000, 0xffffff, 0xff0000, 0x008000, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff,
                0x808080, 0x808080, 0xffa500, 0x800080, 0xa52a2a, 0xffc0cb};
        for (int i = 0; i < names.length; i++) NAMED.put(names[i], rgbs[i]);
    }

    private final int r, g, b, a;

    public RGB(int r, int g, int b, int a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Reads #rgb, #rrggbb, #aarrggbb (alpha first, as Android writes it), rgb(r,g,b),
     * rgba(r,g,b,a with a from 0 to 1) or a colour name; returns null for anything else.
     */
    public static RGB parse(String text) {
        if (text == null) return null;
        String s = text.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.startsWith("#")) {
                String h = s.substring(1);
                if (h.length() == 3)
                    h = "" + h.charAt(0) + h.charAt(0) + h.charAt(1) + h.charAt(1) + h.charAt(2) + h.charAt(2);
                if (h.length() == 6) h = "ff" + h;
                if (h.length() != 8) return null;
                long v = Long.parseLong(h, 16);
                return new RGB((int) (v >> 16) & 255, (int) (v >> 8) & 255, (int) v & 255, (int) (v >> 24) & 255);
            }
            if (s.startsWith("rgb") && s.endsWith(")")) {
                String[] p = s.substring(s.indexOf('(') + 1, s.length() - 1).split(",");
                int alpha = p.length > 3 ? (int) java.lang.Math.round(Double.parseDouble(p[3].trim()) * 255) : 255;
                return new RGB(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), alpha);
            }
        } catch (RuntimeException e) {
            return null;
        }
        Integer v = NAMED.get(s);
        return v == null ? null : new RGB(v >> 16 & 255, v >> 8 & 255, v & 255, 255);
    }

    public int getRed() {
        return r;
    }

    public int getGreen() {
        return g;
    }

    public int getBlue() {
        return b;
    }

    public int getAlpha() {
        return a;
    }

    @Override
    public String toString() {
        return String.format("#%02x%02x%02x%02x", a, r, g, b);
    }
}
