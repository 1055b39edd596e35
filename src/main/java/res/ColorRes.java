/*
 * Collects the colour resource ids used by the capture screens in one place, so other packages use
 * these constants. They cover the accent, light and dark theme text, the oval stroke, sector
 * states, overlays, and normal versus alarm hints.
 */
package res;

import app.camera.R;

public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int lightThemeText = R.color.light_theme_text;
    public static final int darkThemeText = R.color.dark_theme_text;
    public static final int ovalStroke = R.color.oval_stroke;
    public static final int sectorDefault = R.color.sector_default;
    public static final int sectorTarget = R.color.sector_target;
    public static final int sectorIndicator = R.color.sector_indicator;
    public static final int overlayDark = R.color.overlay_dark;
    public static final int overlayLight = R.color.overlay_light;
    public static final int hintNormal = R.color.hint_normal;
    public static final int hintAlarm = R.color.hint_alarm;
}
