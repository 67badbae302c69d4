package app.cyrinix.probe.ai

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Catálogo de modelos de IA.
 * Permite registro e ativação dinâmica de modelos. Inclui verificação de integridade por SHA-256.
 */
class OtaAiModelRegistry {

    data class AiModelDescriptor(
        val modelId: String,
        val modelName: String,
        val version: String,
        val format: String,
        val expectedSha256: String,
        val targetClassesCount: Int,
        var isLoaded: Boolean = false,
        var isActive: Boolean = false
    )

    private val registeredModels = ConcurrentHashMap<String, AiModelDescriptor>()
    private var activeModelId: String? = null

    /**
     * Registra e verifica o checksum criptográfico do binário do modelo.
     * Se nenhum modelo estiver ativo, o modelo registrado passa a ser o ativo.
     */
    fun registerAndVerifyModel(descriptor: AiModelDescriptor, modelBinaryBytes: ByteArray): Result<AiModelDescriptor> {
        val actualSha256 = computeSha256(modelBinaryBytes)
        // Case is ignored because computeSha256 always emits lowercase hex, so an uppercase
        // expected hash still matches.
        if (!actualSha256.equals(descriptor.expectedSha256, ignoreCase = true)) {
            // On mismatch nothing is stored and the active model is unchanged; the error is
            // returned in the Result, not thrown.
            return Result.failure(SecurityException("Falha na integridade do modelo IA: SHA-256 ($actualSha256) diverge do esperado (${descriptor.expectedSha256})."))
        }

        val verifiedDescriptor = descriptor.copy(isLoaded = true)
        // A second registration with the same modelId replaces the earlier entry.
        registeredModels[descriptor.modelId] = verifiedDescriptor

        // Only the first successfully registered model is activated automatically, and a
        // replacement of the active model stays active; later ones need activateModel.
        if (activeModelId == null || activeModelId == descriptor.modelId) {
            activateModel(descriptor.modelId)
        }

        return Result.success(verifiedDescriptor)
    }

    /**
     * Ativa um modelo registrado; retorna false se o modelo não existir.
     */
    fun activateModel(modelId: String): Boolean {
        // An unknown id leaves the current active model as it was.
        val target = registeredModels[modelId] ?: return false
        
        // Desativa os demais
        registeredModels.values.forEach { it.isActive = false }
        target.isActive = true
        activeModelId = modelId
        return true
    }

    fun getActiveModel(): AiModelDescriptor? = activeModelId?.let { registeredModels[it] }

    fun getAllModels(): List<AiModelDescriptor> = registeredModels.values.toList()

    private fun computeSha256(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hashBytes = digest.digest(data)
        // Each byte becomes two hex digits, with negative bytes as unsigned (-1 gives "ff"), so
        // the result is 64 characters.
        return hashBytes.joinToString("") { "%02x".format(it) }
    }
}
