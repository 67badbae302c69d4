package app.cyrinix.probe.storage

import java.util.concurrent.ConcurrentHashMap

class RingBufferStorageLifecycleManager(
    private val maxQuotaBytes: Long = 50L * 1024L * 1024L * 1024L // 50 GB por defecto
) {
    data class StoredFile(
        val fileId: String,
        val filePath: String,
        val sizeBytes: Long,
        val createdAtEpochMs: Long,
        var isLocked: Boolean = false
    )

    private val filesMap = ConcurrentHashMap<String, StoredFile>()

    fun registerFile(file: StoredFile) {
        /**
         * A file with an existing fileId replaces the earlier entry.
         */
        filesMap[file.fileId] = file
        /**
         * Registering can evict older unlocked files, including this one if it is the oldest; the
         * removed list is discarded here.
         */
        enforceQuota()
    }

    @Synchronized
    fun lockFile(fileId: String): Boolean {
        val file = filesMap[fileId] ?: return false
        file.isLocked = true
        return true
    }

    fun unlockFile(fileId: String): Boolean {
        val file = filesMap[fileId] ?: return false
        file.isLocked = false
        return true
    }

    fun getTotalUsedBytes(): Long {
        return filesMap.values.sumOf { it.sizeBytes }
    }

    fun getAllFiles(): List<StoredFile> {
        return filesMap.values.sortedBy { it.createdAtEpochMs }
    }

    /**
     * Purga de objetos en modo ring-buffer utilizando la estrategia de 
     * "Oldest First", sin eliminar nunca archivos bloqueados.
     */
    @Synchronized
    fun enforceQuota(): List<StoredFile> {
        val removedFiles = mutableListOf<StoredFile>()
        var currentUsed = getTotalUsedBytes()

        if (currentUsed <= maxQuotaBytes) return removedFiles

        // Ordenar los archivos por fecha de creación (los más antiguos primero) y que NO estén bloqueados
        val candidates = filesMap.values
            .filter { !it.isLocked }
            .sortedBy { it.createdAtEpochMs }

        for (candidate in candidates) {
            // If locked files alone exceed the quota, the loop ends with usage still over it.
            if (currentUsed <= maxQuotaBytes) break
            
            // Eliminar del mapa de archivos almacenados
            filesMap.remove(candidate.fileId)
            // Only the map entry is dropped; the returned list lets the caller handle the files.
            removedFiles.add(candidate)
            currentUsed -= candidate.sizeBytes
        }

        return removedFiles
    }
}
