package app.cyrinix.probe.time

import app.cyrinix.probe.contracts.TimeSourceHierarchy
import app.cyrinix.probe.contracts.TrustedTimeStamp
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * TrustedTimeService: Resiliente e Anti-Spoofing.
 *
 * Agrega leituras de horário de GPS e NTS e cruza seus offsets para detectar
 * tentativas de spoofing de sinal.
 *
 * Matriz de Hierarquia:
 * 1. GPS/GNSS Time (maior confiança).
 * 2. NTS (ajustado pela metade do atraso de ida e volta).
 * 3. Relógio local não verificado.
 *
 * Sanity Check: se a diferença entre os offsets de GPS e NTS for maior que
 * o limite configurado (padrão 500ms), o serviço volta ao relógio local e
 * notifica os ouvintes de alerta de spoofing.
 */
class TrustedTimeService(
    private val spoofingThresholdMs: Long = 500L
) {

    data class ClockReading(
        val source: TimeSourceHierarchy,
        val epochMs: Long,
        val offsetMs: Long,
        val confidenceScore: Double,
        val receivedAtLocalEpochMs: Long = System.currentTimeMillis()
    )

    private val latestReadings = ConcurrentHashMap<TimeSourceHierarchy, ClockReading>()
    private val activeSource = AtomicReference(TimeSourceHierarchy.LOCAL_UNVERIFIED)
    private val currentOffsetMs = AtomicReference(0L)
    private val spoofingAlertListeners = CopyOnWriteArrayList<(String) -> Unit>()

    // Health status flag
    private val spoofingDetected = AtomicBoolean(false)

    fun feedGpsTime(gpsEpochMs: Long, localEpochMs: Long = System.currentTimeMillis()) {
        /**
         * Example: GPS 2000 at local 1500 gives offset +500, which now() adds to the local clock.
         */
        val offset = gpsEpochMs - localEpochMs
        val reading = ClockReading(
            source = TimeSourceHierarchy.GPS,
            epochMs = gpsEpochMs,
            offsetMs = offset,
            confidenceScore = 0.99,
            receivedAtLocalEpochMs = localEpochMs
        )
        /**
         * Only the newest reading per source is kept, and it overwrites the previous one.
         */
        latestReadings[TimeSourceHierarchy.GPS] = reading
        recalculateActiveSource(localEpochMs)
    }

    fun feedNtsTime(ntsEpochMs: Long, roundTripDelayMs: Long = 10L, localEpochMs: Long = System.currentTimeMillis()) {
        // Adjust NTS timestamp by half round trip delay
        val adjustedEpoch = ntsEpochMs + (roundTripDelayMs / 2)
        // Example: NTS 1000, round trip 10, local 1000 gives adjusted 1005 and offset +5. Integer
        // division drops the odd millisecond, so a round trip of 11 also adds 5.
        val offset = adjustedEpoch - localEpochMs
        val reading = ClockReading(
            source = TimeSourceHierarchy.NTS,
            epochMs = adjustedEpoch,
            offsetMs = offset,
            confidenceScore = 0.90,
            receivedAtLocalEpochMs = localEpochMs
        )
        latestReadings[TimeSourceHierarchy.NTS] = reading
        recalculateActiveSource(localEpochMs)
    }

    /**
     * Gera um timestamp confiável de acordo com a fonte ativa primária,
     * com pontuação de confiança conforme a fonte.
     */
    @Synchronized
    fun now(isSynthetic: Boolean = false): TrustedTimeStamp {
        val nowLocal = System.currentTimeMillis()
        val src = activeSource.get() ?: TimeSourceHierarchy.LOCAL_UNVERIFIED
        val offset = currentOffsetMs.get()

        val score = when (src) {
            TimeSourceHierarchy.GPS -> 0.99
            TimeSourceHierarchy.NTS -> 0.90
            TimeSourceHierarchy.LOCAL_UNVERIFIED -> 0.40
        }

        // The timestamp is the current local clock shifted by the offset fixed at the last
        // recalculation.
        return TrustedTimeStamp(
            epochMs = nowLocal + offset,
            source = src,
            clockOffsetMs = offset,
            confidenceScore = score,
            isSynthetic = isSynthetic
        )
    }

    /**
     * Retorna o estado de saúde sistêmica do serviço em tempo real.
     */
    fun getSyncHealth(): TimeSyncHealth {
        // A spoofing alert outranks the active source when health is reported.
        if (spoofingDetected.get()) return TimeSyncHealth.SPOOFING_DETECTED
        val src = activeSource.get()
        return when (src) {
            TimeSourceHierarchy.GPS -> TimeSyncHealth.SYNCHRONIZED_GPS
            TimeSourceHierarchy.NTS -> TimeSyncHealth.SYNCHRONIZED_NTS
            TimeSourceHierarchy.LOCAL_UNVERIFIED, null -> TimeSyncHealth.UNVERIFIED_LOCAL
        }
    }

    /**
     * Verifica a consistência de tempo entre dois nós de uma malha distribuída:
     * retorna true se a diferença entre os timestamps não passar da tolerância.
     */
    fun verifyInterNodeConsistency(ts1: TrustedTimeStamp, ts2: TrustedTimeStamp, toleranceMs: Long = 1000L): Boolean {
        val diff = Math.abs(ts1.epochMs - ts2.epochMs)
        return diff <= toleranceMs
    }

    fun addSpoofingAlertListener(listener: (String) -> Unit) {
        spoofingAlertListeners.add(listener)
    }

    /**
     * Sources are re-evaluated only when a GPS or NTS reading is fed; now() never checks
     * freshness, so the last chosen source and offset stay in use until the next feed.
     */
    @Synchronized
    private fun recalculateActiveSource(nowLocal: Long) {
        val gpsReading = latestReadings[TimeSourceHierarchy.GPS]
        val ntsReading = latestReadings[TimeSourceHierarchy.NTS]

        // Both windows are measured from the caller-supplied local time of each feed, not from
        // when the reading was stored.
        val isGpsFresh = gpsReading != null && (nowLocal - gpsReading.receivedAtLocalEpochMs) < 10_000L // Freshness: 10s
        val isNtsFresh = ntsReading != null && (nowLocal - ntsReading.receivedAtLocalEpochMs) < 30_000L // Freshness: 30s

        // Verificação Anti-Spoofing cruzada (GPS vs NTS offsets)
        if (isGpsFresh && isNtsFresh) {
            val gpsOffset = gpsReading!!.offsetMs
            val ntsOffset = ntsReading!!.offsetMs
            val delta = Math.abs(gpsOffset - ntsOffset)

            // Strictly greater: a delta equal to the threshold is accepted. Example: GPS offset
            // +300 and NTS offset -250 give 550ms, which exceeds the default 500ms.
            if (delta > spoofingThresholdMs) {
                spoofingDetected.set(true)
                val alertMsg = "ALERTA TEMPORAL: Divergência anômala de ${delta}ms entre GPS e NTS. Spoofing suspeito."
                spoofingAlertListeners.forEach { it.invoke(alertMsg) }
                // Upon spoofing, fall back to unverified local time with no offset
                activeSource.set(TimeSourceHierarchy.LOCAL_UNVERIFIED)
                currentOffsetMs.set(0L)
                // Returning here keeps the spoofing flag set. It clears only on a later feed where
                // the offsets agree or either reading is stale.
                return
            }
        }

        // No spoofing suspicion, reset anomalous flag
        spoofingDetected.set(false)

        // Selection prioritization: GPS > NTS > Local
        if (isGpsFresh) {
            activeSource.set(TimeSourceHierarchy.GPS)
            currentOffsetMs.set(gpsReading!!.offsetMs)
        } else if (isNtsFresh) {
            activeSource.set(TimeSourceHierarchy.NTS)
            currentOffsetMs.set(ntsReading!!.offsetMs)
        } else {
            activeSource.set(TimeSourceHierarchy.LOCAL_UNVERIFIED)
            currentOffsetMs.set(0L)
        }
    }

    enum class TimeSyncHealth {
        SYNCHRONIZED_GPS,
        SYNCHRONIZED_NTS,
        UNVERIFIED_LOCAL,
        SPOOFING_DETECTED
    }
}
