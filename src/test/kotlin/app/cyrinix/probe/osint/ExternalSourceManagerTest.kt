/*
 * Drives the external-source manager through registration, EMCON muting and vector-file import. A
 * source's state comes from the domain allowlist: allowlisted API hosts are OK, others FAILED, and
 * FILE sources skip the check. EMCON mode mutes every source, even one registered while it is on.
 * Lifting it brings back each source's allowlist outcome. Imports are screened for path traversal,
 * entity declarations and unusable GeoJSON before they register as FILE sources.
 */
package app.cyrinix.probe.osint

import app.cyrinix.probe.contracts.ExternalSource
import app.cyrinix.probe.contracts.ExternalSourceState
import app.cyrinix.probe.contracts.ExternalSourceType
import org.junit.Assert.*
import org.junit.Test

class ExternalSourceManagerTest {

    /**
     * Builds an API source whose id and name are both the given id, so getSource can look it up by
     * that string.
     */
    private fun api(id: String, url: String) = ExternalSource(id, id, ExternalSourceType.API, url)

    @Test
    fun allowlistDecidesStateAndFilesBypassIt() {
        val manager = ExternalSourceManager()

        assertEquals(ExternalSourceState.OK, manager.registerSource(api("usgs", "https://earthquake.usgs.gov/feed")).getOrThrow().state)
        // An unlisted host still registers successfully. The refusal shows only in the returned
        // source's FAILED state and allowlisted flag.
        val refused = manager.registerSource(api("evil", "https://evil.example/feed")).getOrThrow()
        assertEquals(ExternalSourceState.FAILED, refused.state)
        assertFalse(refused.allowlisted)
        assertEquals(ExternalSourceState.OK, manager.registerSource(ExternalSource("f", "f", ExternalSourceType.FILE, "file://x.kml")).getOrThrow().state)

        // The padded, mixed-case domain is trimmed and compared without case, so it matches the
        // host "EVIL.example" below. Re-registering the same id after the change yields an
        // allowlisted source.
        manager.addAllowedDomain(" Evil.EXAMPLE ")
        assertTrue(manager.registerSource(api("evil", "https://EVIL.example/feed")).getOrThrow().allowlisted)
    }

    @Test
    fun liftingEmconRestoresOnlyAllowlistedSources() {
        val manager = ExternalSourceManager()
        manager.registerSource(api("usgs", "https://earthquake.usgs.gov/feed"))
        manager.setEmconMode(true)
        // Registered after EMCON is switched on, so it starts muted even though its host is not on
        // the allowlist.
        manager.registerSource(api("evil", "https://evil.example/feed"))

        assertEquals(ExternalSourceState.EMCON_MUTED, manager.getSource("usgs")!!.state)
        assertEquals(ExternalSourceState.EMCON_MUTED, manager.getSource("evil")!!.state)

        manager.setEmconMode(false)
        assertEquals(ExternalSourceState.OK, manager.getSource("usgs")!!.state)
        // Lifting EMCON does not leave the unlisted source muted or promote it. It falls back to
        // FAILED.
        assertEquals(ExternalSourceState.FAILED, manager.getSource("evil")!!.state)
    }

    @Test
    fun vectorImportRejectsUnsafeOrMalformedFiles() {
        val manager = ExternalSourceManager()

        // A "../" in the file name is refused as SecurityException before the content matters.
        assertTrue(manager.sanitizeAndImportVectorFile("../zones.geojson", "{}").exceptionOrNull() is SecurityException)
        // A DOCTYPE that declares an external entity is refused as SecurityException.
        assertTrue(manager.sanitizeAndImportVectorFile("z.kml", "<!DOCTYPE x [<!ENTITY e SYSTEM \"file:///etc/passwd\">]>").exceptionOrNull() is SecurityException)
        // Well-formed JSON that the importer does not accept as GeoJSON fails with
        // IllegalArgumentException, which keeps malformed input apart from unsafe input.
        assertTrue(manager.sanitizeAndImportVectorFile("z.geojson", "{\"features\":[]}").exceptionOrNull() is IllegalArgumentException)

        val imported = manager.sanitizeAndImportVectorFile("z.geojson", "{\"type\":\"FeatureCollection\"}", "zones").getOrThrow()
        assertEquals(ExternalSourceState.OK, imported.state)
        assertEquals("file://z.geojson", manager.getSource("zones")!!.url)
    }
}
