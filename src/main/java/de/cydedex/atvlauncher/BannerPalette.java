/*
 * Lists the banner background colors, each with a stable id, a display label, a swatch color and a
 * readable text color. fromId maps stored ids back to entries, with fallbacks for legacy ids.
 */
package de.cydedex.atvlauncher;

/** Banner background colors with their stable ids. */
enum BannerPalette {
    SLATE("slate", "Slate", 0xFF182F36, false),
    COBALT("cobalt", "Cobalt", 0xFF244BDE, false),
    LIME("lime", "Lime", 0xFFA8CE43, true),
    ORCHID("orchid", "Orchid", 0xFFC58CEB, true),
    RASPBERRY("raspberry", "Raspberry", 0xFFB5285F, false),
    AMBER("amber", "Amber", 0xFFF6C86A, true),
    SKY("sky", "Sky", 0xFFA7DBF4, true),
    PEARL("pearl", "Pearl", 0xFFECE8DF, true);

    static final String FIELD = "app_banner_color";

    final String id;
    final String label;
    final int swatch;
    final int text;

    BannerPalette(String id, String label, int swatch, boolean darkText) {
        this.id = id;
        this.label = label;
        this.swatch = swatch;
        // darkText picks dark text for light swatches and light text for dark ones.
        text = darkText ? 0xFF122025 : 0xFFF6FAF5;
    }

    static BannerPalette fromId(String id) {
        for (BannerPalette palette : values()) {
            if (palette.id.equals(id)) {
                return palette;
            }
        }
        // Null and unknown ids fall back to SLATE, so lookup never returns null.
        switch (id == null ? "" : id) {
            // These ids map onto current palette entries.
            case "navy":
                return COBALT;
            case "forest":
                return LIME;
            case "plum":
                return ORCHID;
            case "brick":
                return RASPBERRY;
            default:
                return SLATE;
        }
    }

    int background(int y) {
        // SLATE uses the vertical gradient from BannerLayout; every other color is a solid fill.
        return this == SLATE ? BannerLayout.background(y) : swatch;
    }
}
