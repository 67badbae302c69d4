package app.cyrinix.probe.security

import java.util.concurrent.ConcurrentHashMap

/**
 * StrongBoxKeyManager — Tracks mission key entries together with the requested
 * keystore security level (StrongBox or TEE) in an in-memory registry.
 */
class StrongBoxKeyManager(
    val preferStrongBox: Boolean = true
) {
    enum class SecurityLevel {
        STRONGBOX_HARDWARE,
        TRUSTED_EXECUTION_ENVIRONMENT_TEE,
        SOFTWARE_KEYSTORE_FALLBACK
    }

    data class ManagedKeyEntry(
        val keyAlias: String,
        val algorithm: String,
        val securityLevel: SecurityLevel,
        val isHardwareBacked: Boolean,
        val creationEpochMs: Long = System.currentTimeMillis()
    )

    private val keyRegistry = ConcurrentHashMap<String, ManagedKeyEntry>()

    /**
     * Registers a key entry for the alias with the requested security level.
     */
    fun generateMissionKey(
        alias: String,
        algorithm: String = "EC",
        requireStrongBox: Boolean = preferStrongBox
    ): ManagedKeyEntry {
        // Simulated keystore binding: no key material is created, only the security level is recorded.
        val level = if (requireStrongBox) SecurityLevel.STRONGBOX_HARDWARE else SecurityLevel.TRUSTED_EXECUTION_ENVIRONMENT_TEE

        val entry = ManagedKeyEntry(
            keyAlias = alias,
            algorithm = algorithm,
            securityLevel = level,
            isHardwareBacked = level != SecurityLevel.SOFTWARE_KEYSTORE_FALLBACK
        )

        /**
         * Reusing an alias replaces the earlier entry, including its creation time.
         */
        keyRegistry[alias] = entry
        return entry
    }

    /**
     * Verifies if the key alias exists in the registry.
     */
    fun hasKey(alias: String): Boolean {
        return keyRegistry.containsKey(alias)
    }

    /**
     * Removes the key entry; returns true if it existed.
     */
    fun deleteKey(alias: String): Boolean {
        return keyRegistry.remove(alias) != null
    }

    /**
     * Returns the registered entry for the alias, or null if none exists.
     */
    fun getKeyEntry(alias: String): ManagedKeyEntry? {
        return keyRegistry[alias]
    }
}
