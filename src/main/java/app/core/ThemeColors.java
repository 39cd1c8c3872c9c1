/*
 * Holds ARGB color ints as static constants, some parsed from hex strings at class load and some
 * written as literals. It also holds an ordered list of ten parsed colors.
 */
package app.core;

import android.graphics.Color;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Shared dark color palette used across the UI. */
public abstract class ThemeColors {
    public static final int background = Color.parseColor("#14101F");
    /**
     * Same color as background, written as a literal with alpha FF. parseColor on a six-digit
     * string also yields alpha FF, so the two ints are equal.
     */
    public static final int backgroundDark = 0xFF14101F;
    public static final int surfaceAlt = Color.parseColor("#2A1B4D");
    public static final int surfaceDark = 0xFF211A33;
    public static final int surfaceMid = 0xFF2A2142;
    public static final int textMuted = 0xFFB9B0D6;
    public static final int textPrimary = 0xFFF2EEFF;
    public static final int white = 0xFFFFFFFF;
    public static final int accent = Color.parseColor("#7C5CFF");
    public static final int accentDeep = Color.parseColor("#3B2A8F");
    public static final int textSecondary = Color.parseColor("#A79CC4");
    public static final int blue = Color.parseColor("#2456C8");
    public static final int success = Color.parseColor("#2ECC71");
    public static final int ink = Color.parseColor("#1B1530");
    public static final int neutral = Color.parseColor("#8B84A8");
    /**
     * Ten entries in fixed order; the first equals accent and the seventh equals success, so picks
     * by index can repeat those colors.
     */
    public static final List<Integer> palette = CollectionsKt.listOf(Color.parseColor("#7C5CFF"), Color.parseColor("#00B8A9"), Color.parseColor("#FF7B54"), Color.parseColor("#3D8BFD"), Color.parseColor("#E84393"), Color.parseColor("#F5A623"), Color.parseColor("#2ECC71"), Color.parseColor("#FF5C5C"), Color.parseColor("#00C2FF"), Color.parseColor("#B45CFF"));
}
