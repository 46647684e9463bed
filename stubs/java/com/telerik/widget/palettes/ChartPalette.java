// Stand-in for Telerik Chart's ChartPalette: own minimal implementation for this app's callers.
package com.telerik.widget.palettes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Colours per family ("Bar", "Pie") and index: series i of a family takes entry i. Entries are
 * made on demand from a fixed set of default colours, so getEntry never returns null.
 */
public class ChartPalette {

    private static final int[] DEFAULT_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFB8C00,
            0xFF8E24AA, 0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41
    };

    private final Map<String, List<PaletteEntry>> mEntries = new HashMap<String, List<PaletteEntry>>();

    public PaletteEntry getEntry(String family) {
        return getEntry(family, 0);
    }

    public PaletteEntry getEntry(String family, int index) {
        List<PaletteEntry> entries = mEntries.get(family);
        if (entries == null) {
            entries = new ArrayList<PaletteEntry>();
            mEntries.put(family, entries);
        }
        while (entries.size() <= index) {
            int color = DEFAULT_COLORS[entries.size() % DEFAULT_COLORS.length];
            entries.add(new PaletteEntry(color, color));
        }
        return entries.get(index);
    }

    @Override
    public ChartPalette clone() {
        ChartPalette copy = new ChartPalette();
        for (Map.Entry<String, List<PaletteEntry>> family : mEntries.entrySet()) {
            List<PaletteEntry> entries = new ArrayList<PaletteEntry>();
            for (PaletteEntry entry : family.getValue()) {
                entries.add(new PaletteEntry(entry.getFill(), entry.getStroke()));
            }
            copy.mEntries.put(family.getKey(), entries);
        }
        return copy;
    }
}
