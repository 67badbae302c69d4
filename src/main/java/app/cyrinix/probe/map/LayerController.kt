/*
 * Keeps one mutable display configuration per map layer, keyed by layer id, and seeds nine default
 * layers when constructed. The setters find a layer by id and change it in place, returning false
 * when the id is unknown. The sorted view orders layers by zIndex, highest first. Export writes
 * that sorted view to JSON, and import writes those values back onto layers that already exist.
 */
package app.cyrinix.probe.map

import app.cyrinix.probe.contracts.LayerType
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Controlador lógico de camadas de mapa.
 */
class LayerController {
    /**
     * The JSON pack stores a mode by its constant name and import reads it back with valueOf, so
     * renaming a constant makes packs that use the old name fail to import.
     */
    enum class BlendMode { NORMAL, MULTIPLY, SCREEN, OVERLAY }

    /**
     * Instances are stored and changed in place, so any reference obtained from the controller
     * sees later setter and import changes.
     */
    data class ExtendedLayerConfig(
        val layerId: String,
        var name: String,
        val type: LayerType,
        var visible: Boolean = true,
        var opacity: Double = 1.0,
        var zIndex: Int = 0, // Ordem de sobreposição (maior = por cima)
        var blendMode: BlendMode = BlendMode.NORMAL,
        var minConfidenceFilter: Double = 0.0,
        var allowedAssetClasses: Set<String> = emptySet() // Filtro de classes de ativo
    )

    /**
     * Lookup and sorting depend on each config being stored under its own layerId.
     */
    private val layers = ConcurrentHashMap<String, ExtendedLayerConfig>()

    init {
        /**
         * Runs at construction, so a new controller always holds the nine default layers before
         * any setter or import.
         */
        registerDefaultLayers()
    }

    private fun registerDefaultLayers() {
        val defaults = listOf(
            ExtendedLayerConfig("layer-feeds", "Feeds Ao Vivo", LayerType.TACTICAL_INTERNAL, zIndex = 10),
            ExtendedLayerConfig("layer-cameras", "Câmeras Fixas/PTZ", LayerType.TACTICAL_INTERNAL, zIndex = 9),
            ExtendedLayerConfig("layer-drones", "Drones em Voo", LayerType.TACTICAL_INTERNAL, zIndex = 8),
            ExtendedLayerConfig("layer-bodycams", "Bodycams / POV", LayerType.TACTICAL_INTERNAL, zIndex = 7),
            ExtendedLayerConfig("layer-recordings", "Registros / Gravações", LayerType.TACTICAL_INTERNAL, opacity = 0.9, zIndex = 6),
            ExtendedLayerConfig("layer-photos", "Fotos Georreferenciadas", LayerType.TACTICAL_INTERNAL, opacity = 0.9, zIndex = 5),
            ExtendedLayerConfig("layer-videos", "Vídeos Gravados", LayerType.TACTICAL_INTERNAL, opacity = 0.9, zIndex = 4),
            ExtendedLayerConfig("layer-markers", "Marcadores Táticos", LayerType.TACTICAL_INTERNAL, zIndex = 3),
            ExtendedLayerConfig("layer-targets", "Alvos IA", LayerType.TARGETS, zIndex = 2)
        )

        // The default ids are all distinct, so each default gets its own entry; a repeated id
        // would replace the earlier one.
        defaults.forEach { layers[it.layerId] = it }
    }

    fun setLayerVisibility(layerId: String, visible: Boolean): Boolean {
        val layer = layers[layerId] ?: return false
        layer.visible = visible
        return true
    }

    fun setLayerOpacity(layerId: String, opacity: Double): Boolean {
        val layer = layers[layerId] ?: return false
        // Values outside the range are clamped, for example 1.4 becomes 1.0 and -0.2 becomes 0.0.
        layer.opacity = opacity.coerceIn(0.0, 1.0)
        return true
    }

    fun setLayerZOrder(layerId: String, newZIndex: Int): Boolean {
        val layer = layers[layerId] ?: return false
        layer.zIndex = newZIndex
        return true
    }

    fun setLayerBlendMode(layerId: String, mode: BlendMode): Boolean {
        val layer = layers[layerId] ?: return false
        layer.blendMode = mode
        return true
    }

    fun getSortedLayers(): List<ExtendedLayerConfig> {
        // With the defaults, layer-feeds (10) comes first and layer-targets (2) last. Layers with
        // equal zIndex appear in the map's iteration order, which is not defined.
        return layers.values.sortedByDescending { it.zIndex }
    }

    fun getLayer(layerId: String): ExtendedLayerConfig? {
        // Returns the stored instance itself, so changing its fields changes the controller's
        // state.
        return layers[layerId]
    }

    /**
     * Exporta o pacote de camadas e visibilidade como JSON formatado.
     */
    fun exportLayerPack(presetName: String = "Tactical Default"): String {
        val root = JSONObject()
        root.put("presetName", presetName)
        // Export time in epoch milliseconds; import ignores it.
        root.put("timestamp", System.currentTimeMillis())
        val array = JSONArray()
        getSortedLayers().forEach {
            val obj = JSONObject()
            obj.put("layerId", it.layerId)
            obj.put("name", it.name)
            obj.put("visible", it.visible)
            obj.put("opacity", it.opacity)
            obj.put("zIndex", it.zIndex)
            obj.put("blendMode", it.blendMode.name)
            obj.put("minConfidenceFilter", it.minConfidenceFilter)
            array.put(obj)
        }
        root.put("layers", array)
        // Two-space indentation for readability.
        return root.toString(2)
    }

    /**
     * Importa pacote de configuração de camadas; camadas desconhecidas são ignoradas.
     */
    fun importLayerPack(jsonString: String): Boolean {
        return try {
            val root = JSONObject(jsonString)
            // A missing "layers" array throws and makes the method return false.
            val array = root.getJSONArray("layers")
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val id = obj.getString("layerId")
                val existing = layers[id]
                if (existing != null) {
                    existing.visible = obj.optBoolean("visible", existing.visible)
                    existing.opacity = obj.optDouble("opacity", existing.opacity)
                    existing.zIndex = obj.optInt("zIndex", existing.zIndex)
                    // An unknown mode name throws here. Entries processed before the failure keep
                    // their new values, and the method returns false.
                    existing.blendMode = BlendMode.valueOf(obj.optString("blendMode", existing.blendMode.name))
                    existing.minConfidenceFilter = obj.optDouble("minConfidenceFilter", existing.minConfidenceFilter)
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
