/*
 * Feeds timestamped NTS and GPS readings into the trusted time service and checks which source
 * now() uses. GPS is preferred while it is fresh and agrees with NTS; a disagreeing GPS fix raises
 * one spoofing alert, and a later agreeing fix clears it. Each feed is paired with the local clock
 * reading it was taken against.
 */
package app.cyrinix.probe.time

import app.cyrinix.probe.contracts.TimeSourceHierarchy
import app.cyrinix.probe.time.TrustedTimeService.TimeSyncHealth
import org.junit.Assert.assertEquals
import org.junit.Test

class TrustedTimeServiceTest {

    @Test
    fun spoofedGpsReadingIsFlaggedAndTimeFallsBackToTheLocalClock() {
        val time = TrustedTimeService()
        val alerts = mutableListOf<String>()
        time.addSpoofingAlertListener { alerts += it }
        val local = System.currentTimeMillis()
        // NTS gives an offset of 40 ms and GPS an offset of 100 ms. The two agree closely enough,
        // and GPS wins.
        time.feedNtsTime(local + 40, roundTripDelayMs = 20, localEpochMs = local)
        time.feedGpsTime(local + 100, localEpochMs = local)
        assertEquals(TimeSyncHealth.SYNCHRONIZED_GPS, time.getSyncHealth())
        assertEquals(100L, time.now().clockOffsetMs)

        // A 5000 ms GPS offset against NTS's 40 ms is flagged as spoofing.
        time.feedGpsTime(local + 5_000, localEpochMs = local)

        assertEquals(TimeSyncHealth.SPOOFING_DETECTED, time.getSyncHealth())
        assertEquals(1, alerts.size)
        // Once spoofing is detected, now() uses the unverified local clock with a zero offset, and
        // NTS is not used either.
        val stamp = time.now()
        assertEquals(TimeSourceHierarchy.LOCAL_UNVERIFIED to 0L, stamp.source to stamp.clockOffsetMs)
    }

    @Test
    fun staleGpsGivesWayToNtsAndAnAgreeingFixClearsTheAlert() {
        val time = TrustedTimeService()
        time.feedGpsTime(5_000, localEpochMs = 0)
        // The GPS reading was taken 10 000 ms of local time earlier, so the fresher NTS offset of
        // 10 000 is used.
        time.feedNtsTime(20_000, roundTripDelayMs = 0, localEpochMs = 10_000)
        assertEquals(TimeSyncHealth.SYNCHRONIZED_NTS, time.getSyncHealth())
        assertEquals(10_000L, time.now().clockOffsetMs)

        // A GPS offset of 10 900 is 900 ms away from NTS and is flagged.
        time.feedGpsTime(22_900, localEpochMs = 12_000)
        assertEquals(TimeSyncHealth.SPOOFING_DETECTED, time.getSyncHealth())
        // An offset of 10 200 is only 200 ms from NTS. It is accepted, clears the alert and
        // becomes the offset used.
        time.feedGpsTime(22_200, localEpochMs = 12_000)
        assertEquals(TimeSyncHealth.SYNCHRONIZED_GPS, time.getSyncHealth())
        assertEquals(10_200L, time.now().clockOffsetMs)
    }
}
