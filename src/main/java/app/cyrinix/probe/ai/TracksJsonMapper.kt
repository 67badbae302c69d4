package app.cyrinix.probe.ai

// Maps a track to its canonical JSON text.
internal object TracksJsonMapper : (TacticalObjectDetector.TacticalTrack) -> CharSequence {
    /**
     * Function object form, usable directly as a joinToString transform.
     */
    override fun invoke(it: TacticalObjectDetector.TacticalTrack): CharSequence = it.toCanonicalJson()
}
