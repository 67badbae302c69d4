package app.cyrinix.probe.contracts

/**
 * Kinds of UI surface a capability can target.
 */
enum class SurfaceType(val wireName: String) {
    /**
     * The wireName strings, not the constant names, are the serialized form.
     */
    ANDROID_HOST("android_host"),
    ANDROID_CLIENT("android_client"),
    WEB_LOCAL("web_local"),
    WEB_C2_DESKTOP("web_c2_desktop"),
    CLOUD("cloud")
}
