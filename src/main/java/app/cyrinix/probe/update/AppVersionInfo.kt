package app.cyrinix.probe.update

import android.os.Build
import java.util.Locale
import org.json.JSONObject

/**
 * Metadados de uma release do aplicativo, conforme o catálogo do backend.
 */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val minAndroidApi: Int = 26,
    val releaseNotesUrl: String? = null,
    val mandatory: Boolean = false,
    val publishedAt: String = ""
) {
    /**
     * Indica se o catálogo remoto possui um build mais novo que o instalado localmente.
     */
    fun hasUpdate(currentVersionCode: Int): Boolean = versionCode > currentVersionCode

    /**
     * Indica se o catálogo remoto é antigo ou possui versão inferior à instalada (downgrade).
     */
    fun isDowngrade(currentVersionCode: Int): Boolean = versionCode < currentVersionCode

    /**
     * Indica se o sistema Android do dispositivo é compatível com o APK de destino.
     */
    fun isApiCompatible(deviceSdkInt: Int = Build.VERSION.SDK_INT): Boolean = deviceSdkInt >= minAndroidApi

    /**
     * Serializa o modelo para o JSON do catálogo.
     */
    fun toJson(): String {
        val json = JSONObject()
        json.put("version_code", versionCode)
        json.put("version_name", versionName)
        json.put("apk_url", apkUrl)
        // Normalização do SHA-256 em lowercase
        json.put("sha256", sha256.lowercase().trim())
        json.put("min_android_api", minAndroidApi)
        // Passing null to put would remove the key, so JSONObject.NULL keeps it present as an
        // explicit null.
        if (releaseNotesUrl != null) json.put("release_notes_url", releaseNotesUrl) else json.put("release_notes_url", JSONObject.NULL)
        json.put("mandatory", mandatory)
        json.put("published_at", publishedAt)
        return json.toString()
    }

    /**
     * The fallback of 26 for min_android_api matches the constructor default. It applies when the
     * key is absent or not numeric.
     */
    companion object {
        /**
         * Deserializa o JSON do catálogo, aplicando o lowercase no SHA-256.
         */
        fun fromJson(jsonStr: String): AppVersionInfo {
            // Malformed text, or text that is not a JSON object, throws JSONException here.
            val json = JSONObject(jsonStr)
            // A missing key, explicit null or empty string for release_notes_url all yield null.
            // An empty URL therefore does not survive a toJson/fromJson round trip.
            return AppVersionInfo(
                versionCode = json.getInt("version_code"),
                versionName = json.getString("version_name"),
                apkUrl = json.getString("apk_url"),
                // Normalização defensiva do hash para minúsculas
                sha256 = json.getString("sha256").trim().lowercase(),
                minAndroidApi = json.optInt("min_android_api", 26),
                releaseNotesUrl = if (json.isNull("release_notes_url")) null else json.optString("release_notes_url").takeIf { it.isNotEmpty() },
                mandatory = json.optBoolean("mandatory", false),
                publishedAt = json.optString("published_at", "")
            )
        }
    }
}
