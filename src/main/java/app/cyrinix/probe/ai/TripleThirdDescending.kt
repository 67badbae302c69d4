package app.cyrinix.probe.ai

// Orders triples by their third (score) component, highest first.
class TripleThirdDescending<T : Triple<*, *, Float>> : Comparator<T> {
    /**
     * Arguments are swapped to sort descending; equal scores compare as 0.
     */
    override fun compare(a: T, b: T): Int = compareValues(b.third, a.third)
}
