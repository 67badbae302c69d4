package app.cyrinix.probe.storage

class ManifestReconciliationEngine {

    data class TemporalSegment(
        val segmentId: String,
        val originNodeId: String,
        val startTimeEpochMs: Long,
        val endTimeEpochMs: Long,
        val sha256Checksum: String
    ) {
        val durationMs: Long
            get() = endTimeEpochMs - startTimeEpochMs
    }

    data class TemporalGap(
        val gapIndex: Int,
        val gapStartEpochMs: Long,
        val gapEndEpochMs: Long,
        val gapDurationMs: Long
    )

    data class ReconciliationReport(
        val missionId: String,
        val totalKnownSegments: Int,
        val coveredDurationMs: Long,
        val detectedGaps: List<TemporalGap>,
        val isFullyContinuous: Boolean
    )

    /**
     * Examina de forma determinista una lista desordenada de segmentos temporales
     * para descubrir huecos temporales y calcular la duración cubierta.
     * 
     * @param missionId ID único de la misión/sesión en curso.
     * @param segments Lista de segmentos conocidos, posiblemente de distintos nodos.
     * @return ReconciliationReport con el estado de continuidad y los rangos de huecos.
     */
    fun reconcileCoverage(missionId: String, segments: List<TemporalSegment>): ReconciliationReport {
        /**
         * No segments reports not continuous, while a single segment reports continuous with no
         * gaps.
         */
        if (segments.isEmpty()) {
            return ReconciliationReport(
                missionId = missionId,
                totalKnownSegments = 0,
                coveredDurationMs = 0L,
                detectedGaps = emptyList(),
                isFullyContinuous = false
            )
        }

        // Ordenar por tiempo de inicio (determinístico)
        val sorted = segments.sortedBy { it.startTimeEpochMs }
        val detectedGaps = mutableListOf<TemporalGap>()
        var totalCoveredDurationMs = 0L

        /**
         * The window is the merged span of the segments chained so far; it only grows until a gap
         * closes it.
         */
        var currentWindowStart = sorted[0].startTimeEpochMs
        var currentWindowEnd = sorted[0].endTimeEpochMs

        for (i in 1 until sorted.size) {
            val nextSegment = sorted[i]
            
            // Si el siguiente segmento comienza después del final del segmento actual -> detectamos un hueco
            // Se permite un margen de tolerancia de 100 ms
            val isOverlapping = nextSegment.startTimeEpochMs <= (currentWindowEnd + 100L)
            
            // A start up to 100 ms past the window end still merges, and that small gap counts as
            // covered: 0–1000 then 1050–2000 gives 2000 ms covered and no gap.
            if (isOverlapping) {
                // Extendemos la ventana actual si el siguiente segmento llega más lejos
                if (nextSegment.endTimeEpochMs > currentWindowEnd) {
                    currentWindowEnd = nextSegment.endTimeEpochMs
                }
            } else {
                // Gap detectado
                val gapStart = currentWindowEnd
                val gapEnd = nextSegment.startTimeEpochMs
                val gapDuration = gapEnd - gapStart

                // Indices are 1-based in detection order; a window ending at 1000 followed by a
                // start at 1101 gives a 101 ms gap.
                detectedGaps.add(
                    TemporalGap(
                        gapIndex = detectedGaps.size + 1,
                        gapStartEpochMs = gapStart,
                        gapEndEpochMs = gapEnd,
                        gapDurationMs = gapDuration
                    )
                )

                // Overlapping time is summed once because a whole merged window is added only when
                // it closes.
                totalCoveredDurationMs += (currentWindowEnd - currentWindowStart)
                currentWindowStart = nextSegment.startTimeEpochMs
                currentWindowEnd = nextSegment.endTimeEpochMs
            }
        }

        // Añadir duración del último bloque contiguo
        totalCoveredDurationMs += (currentWindowEnd - currentWindowStart)

        /**
         * totalKnownSegments counts the input, duplicates included, not merged windows.
         */
        return ReconciliationReport(
            missionId = missionId,
            totalKnownSegments = segments.size,
            coveredDurationMs = totalCoveredDurationMs,
            detectedGaps = detectedGaps,
            isFullyContinuous = detectedGaps.isEmpty()
        )
    }
}
