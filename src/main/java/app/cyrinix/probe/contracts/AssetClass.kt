/*
 * Maps each asset kind to its lowercase wire name, and back again when reading names that arrive
 * over the wire.
 */
package app.cyrinix.probe.contracts

enum class AssetClass(val wireName: String) {
  DRONE("drone"),
  CAMERA("camera"),
  BODYCAM("bodycam"),
  FEED("feed"),
  RECORDING("recording"),
  PHOTO("photo"),
  VIDEO("video"),
  MARKER("marker"),
  TARGET("target");

  companion object {
    fun fromWire(wireName: String): AssetClass {
      // Matching ignores case, so "Drone" gives DRONE; an unknown name such as "tank" gives MARKER
      // instead of throwing.
      return values().firstOrNull { it.wireName.equals(wireName, ignoreCase = true) } ?: MARKER
    }
  }
}
