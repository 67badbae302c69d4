package app.cyrinix.probe.ai

import java.util.Locale

// Maps a trail point to {"t":..,"x":..,"y":..} with four decimals for the coordinates.
internal object TrailJsonMapper : (TacticalObjectDetector.TrackPoint) -> CharSequence {
    /**
     * Locale.US keeps '.' as the decimal separator on any device locale; 0.5 prints as 0.5000.
     */
    override fun invoke(it: TacticalObjectDetector.TrackPoint): CharSequence =
        "{\"t\":" + it.timestampMs +
            ",\"x\":" + String.format(Locale.US, "%.4f", it.x) +
            ",\"y\":" + String.format(Locale.US, "%.4f", it.y) + "}"
}
