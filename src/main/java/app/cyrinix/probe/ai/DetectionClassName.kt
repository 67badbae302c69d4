/*
 * Exposes a detection class's name as text.
 */
package app.cyrinix.probe.ai

internal object DetectionClassName : (TacticalObjectDetector.DetectionClass) -> CharSequence {
    override fun invoke(it: TacticalObjectDetector.DetectionClass): CharSequence = it.name
}
