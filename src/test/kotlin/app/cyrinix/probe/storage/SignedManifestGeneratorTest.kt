/*
 * Exercises manifest signing and checking end to end: each test writes real segment files into a
 * temporary folder, signs a manifest with a shared key, then verifies it against the same key and,
 * when a directory is given, against the files on disk. The signature, per-file SHA-256 checks and
 * path containment all run inside verifyManifest, so every failure case is driven through that one
 * call. The last test feeds unordered, overlapping segments from two nodes to the reconciliation
 * engine and checks how their time ranges are merged into coverage and gaps.
 */
package app.cyrinix.probe.storage

import app.cyrinix.probe.storage.LocalFlightRecorder.FlightSegment
import app.cyrinix.probe.storage.ManifestReconciliationEngine.TemporalSegment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SignedManifestGeneratorTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes "segment N" to a real file so that the recorded length and SHA-256 come from disk
     * contents; duration is end minus start, and each segment claims 30 frames.
     */
    private fun segment(dir: File, index: Int, name: String, start: Long, end: Long): FlightSegment {
        val file = File(dir, name).apply { writeText("segment $index") }
        return FlightSegment(index, name, file.path, start, end, end - start, 30, file.length(), sha256(file), true)
    }

    @Test
    fun signedManifestVerifiesAndRecordsTheGapBetweenSegments() {
        val dir = tmp.newFolder()
        // The segments cover 0–1000 and 2000–3000, leaving a 1000 ms hole between them.
        val segments = listOf(segment(dir, 1, "m1_seg_0001.mp4", 0, 1000), segment(dir, 2, "m1_seg_0002.mp4", 2000, 3000))

        val json = SignedManifestGenerator.generateManifest("m1", segments = segments, secretKey = "k")
        val result = SignedManifestGenerator.verifyManifest(json, "k", dir)

        assertEquals(emptyList<String>(), result.errors)
        assertTrue(result.isValid)
        val manifest = result.manifest!!
        assertEquals("m1", manifest.missionId)
        // Frames are 2 × 30 = 60. Duration is 3000, the span from the first start to the last end;
        // summing the two 1000 ms segments would give 2000.
        assertEquals(Triple(2, 60L, 3000L), Triple(manifest.totalSegments, manifest.totalFrames, manifest.totalDurationMs))
        assertEquals(segments.map { it.fileName to it.sha256Hash }, manifest.segments.map { it.fileName to it.sha256Hash })
        val gap = manifest.signalGaps.single()
        // The gap runs from 1000 to 2000 for 1000 ms, and its 30 lost frames equal what one 1000
        // ms segment holds.
        assertEquals(listOf(1000L, 2000L, 1000L, 30L), listOf(gap.startTimestampMs, gap.endTimestampMs, gap.durationMs, gap.estimatedLostFrames))
        assertEquals("INTER_SEGMENT_GAP", gap.reason)
    }

    @Test
    fun tamperedManifestsWrongKeysAndAlteredOrEscapingFilesAreRefused() {
        val dir = tmp.newFolder()
        val seg = segment(dir, 1, "a.mp4", 0, 1000)
        // In the frame timestamps 0, 40, 640, the 600 ms jump from 40 to 640 yields a
        // STREAM_INTERRUPTION gap instead of an inter-segment one.
        val json = SignedManifestGenerator.generateManifest("m2", segments = listOf(seg), frameTimestamps = listOf(0, 40, 640), secretKey = "k")
        assertEquals("STREAM_INTERRUPTION", SignedManifestGenerator.verifyManifest(json, "k").manifest!!.signalGaps.single().reason)

        // Editing a signed field after signing must break the signature; the search string also
        // shows that the JSON is compact, with no space after the colon.
        assertFalse(SignedManifestGenerator.verifyManifest(json.replace("\"totalFrames\":30", "\"totalFrames\":31"), "k").isValid)
        assertFalse(SignedManifestGenerator.verifyManifest(json, "other").isValid)
        assertFalse(SignedManifestGenerator.verifyManifest("{}", "k").isValid)

        // The manifest JSON is untouched, so the signature still holds and the only error comes
        // from the file's hash no longer matching.
        File(dir, "a.mp4").appendText("!")
        assertTrue(SignedManifestGenerator.verifyManifest(json, "k", dir).errors.single().contains("SHA-256"))

        // A "../" name is signed like any other name and is only refused at verification time,
        // when it resolves outside the given directory.
        val escaping = SignedManifestGenerator.generateManifest("m3", segments = listOf(seg.copy(fileName = "../a.mp4")), secretKey = "k")
        assertTrue(SignedManifestGenerator.verifyManifest(escaping, "k", dir).errors.single().contains("fora do diretório"))
    }

    @Test
    fun quotesAndBackslashesInNamesComeBackIntactFromAValidManifest() {
        val dir = tmp.newFolder()
        // Quotes and backslashes appear in the file name, mission id and pilot id, so escaping
        // must survive both signing and parsing.
        val seg = segment(dir, 1, "a\"b\\.mp4", 0, 1000)
        val json = SignedManifestGenerator.generateManifest("m\"4\\", pilotId = "p \"x\"", segments = listOf(seg), secretKey = "k")
        val result = SignedManifestGenerator.verifyManifest(json, "k", dir)

        assertEquals(emptyList<String>(), result.errors)
        val manifest = result.manifest!!
        assertEquals(listOf("m\"4\\", "p \"x\"", "a\"b\\.mp4"), listOf(manifest.missionId, manifest.pilotId, manifest.segments.single().fileName))
    }

    @Test
    fun reconciliationMergesOverlapsFromNodesAndFindsCoverageGaps() {
        val engine = ManifestReconciliationEngine()
        // s2b (1500–1800) lies inside s2 and adds nothing. The 80 ms hole between s1's end and
        // s2's start is bridged, so 0–2000 counts as one run. Only the 500 ms hole from 2000 to
        // 2500 is reported.
        val report = engine.reconcileCoverage(
            "m1",
            listOf(
                TemporalSegment("s3", "node-b", 2500, 3000, "h3"),
                TemporalSegment("s1", "node-a", 0, 1000, "h1"),
                TemporalSegment("s2", "node-b", 1080, 2000, "h2"),
                TemporalSegment("s2b", "node-a", 1500, 1800, "h2b")
            )
        )

        assertEquals(listOf(Triple(2000L, 2500L, 500L)), report.detectedGaps.map { Triple(it.gapStartEpochMs, it.gapEndEpochMs, it.gapDurationMs) })
        // Coverage is 2000 ms from the bridged 0–2000 run plus 500 ms for 2500–3000, giving 2500.
        // Without the bridging it would be 2420.
        assertEquals(2500L, report.coveredDurationMs)
        // The count includes the fully overlapped s2b.
        assertEquals(4, report.totalKnownSegments)
        assertFalse(report.isFullyContinuous)
        // An empty segment list is not treated as continuous coverage.
        assertFalse(engine.reconcileCoverage("m2", emptyList()).isFullyContinuous)
    }
}
