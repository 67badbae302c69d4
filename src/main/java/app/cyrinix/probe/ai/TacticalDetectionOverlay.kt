/*
 * Draws on-device detection results as a View layered over the displayed image: dashed geofence
 * polygons, one box per track with corner brackets, a title badge, a speed badge, trail dots and a
 * heading arrow, plus a target tally widget and an intrusion banner. Detection and geofence data
 * may arrive from any thread through setFrameResult and setGeofences, which store it and call
 * postInvalidate. onDraw then reads that stored state on the UI thread. The display toggles and
 * the class filter only change what onDraw skips. Fence points and trail points are multiplied by
 * the view's width and height, so they are fractions of the view. The companion drawOverlay paints
 * a reduced version onto any Canvas without using any View state.
 */
package app.cyrinix.probe.ai

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import app.cyrinix.probe.ai.TacticalObjectDetector.AiFrameResult
import app.cyrinix.probe.ai.TacticalObjectDetector.DetectionClass
import app.cyrinix.probe.ai.TacticalObjectDetector.GeofencePolygon
import app.cyrinix.probe.ai.TacticalObjectDetector.IntrusionAlert
import app.cyrinix.probe.ai.TacticalObjectDetector.TacticalTrack
import app.cyrinix.probe.ui.TacticalThemeManager
import app.cyrinix.probe.ui.TacticalThemeManager.TacticalTheme
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.sin

/**
 * TacticalDetectionOverlay — camada gráfica das detecções.
 *
 * Sobrepõe caixas delimitadoras táticas com cantoneiras, rastros, vetores de
 * velocidade, cercas e alertas de intrusão sobre a imagem exibida.
 */
class TacticalDetectionOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Volatile so that a result written by a detection thread is visible to onDraw on the UI
     * thread. onDraw copies it into a local once, so a whole frame is drawn from one result. Null
     * means nothing is drawn.
     */
    @Volatile private var currentResult: AiFrameResult? = null
    /**
     * Copy-on-write so drawGeofences can iterate over a snapshot while setGeofences replaces the
     * contents from another thread.
     */
    private val geofences = CopyOnWriteArrayList<GeofencePolygon>()
    
    /**
     * Uses invalidate rather than postInvalidate, so it is meant to be set on the UI thread. When
     * false, onDraw draws nothing at all.
     */
    var isOverlayEnabled: Boolean = true
        set(value) {
            field = value
            invalidate()
        }

    // ---- User Preferences Toggles ----
    private var showMotionTrails = true
    private var showVelocityVectors = true
    private var showTargetTally = true
    /**
     * Null draws every class. An empty set hides every track box. The filter does not affect the
     * tally counts or the intrusion banner.
     */
    private var selectedClassFilter: Set<DetectionClass>? = null

    fun setClassFilter(classes: Set<DetectionClass>?) {
        selectedClassFilter = classes
        invalidate()
    }

    /**
     * The three flags control the trail dots, the heading arrows and the tally widget. The boxes
     * and badges are always drawn.
     */
    fun setVisualPreferences(showTrails: Boolean, showVectors: Boolean, showTally: Boolean) {
        showMotionTrails = showTrails
        showVelocityVectors = showVectors
        showTargetTally = showTally
        invalidate()
    }

    // ---- Style Drawing Paint Brushes ----
    private val paintBoxFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintBoxBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val paintCornerBracket = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.5f
    }
    private val paintBadgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintBadgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 22f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    private val paintSubBadgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 18f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }
    private val paintVector = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
    }
    private val paintTrail = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintGeofence = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        // Dashes are 16 px drawn and 10 px skipped, starting with no phase offset.
        pathEffect = DashPathEffect(floatArrayOf(16f, 10f), 0f)
    }
    private val paintTallyBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val paintTallyBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f
    }

    /**
     * postInvalidate allows this call from a non-UI thread. Passing null clears the overlay on the
     * next draw.
     */
    fun setFrameResult(result: AiFrameResult?) {
        currentResult = result
        postInvalidate()
    }

    /**
     * Replaces the whole fence list. Each polygon needs at least three points to be drawn.
     */
    fun setGeofences(list: List<GeofencePolygon>) {
        geofences.clear()
        geofences.addAll(list)
        postInvalidate()
    }

    /**
     * Draw order sets the stacking. Fences go under the boxes, and the tally and banner go on top.
     * The method returns early when disabled, when there is no result, or before layout when the
     * size is still zero.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isOverlayEnabled) return

        val res = currentResult ?: return
        val vw = width.toFloat()
        val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return

        val themeColors = TacticalThemeManager.colors

        // When any alert is active, every fence switches to the critical color, not only the fence
        // that was breached.
        drawGeofences(canvas, vw, vh, themeColors, res.activeAlerts.isNotEmpty())

        // 1. Desenha as caixas tacticais
        for (track in res.tracks) {
            // Filtro de classe se estiver ativo
            if (selectedClassFilter != null && !selectedClassFilter!!.contains(track.detectionClass)) {
                continue
            }
            drawTrack(canvas, track, vw, vh, themeColors)
        }

        // 2. Desenha o widget de Contagem de Alvos (se habilitado)
        if (showTargetTally) {
            drawTargetTallyWidget(canvas, res.tally, themeColors)
        }

        // 3. Desenha Alerta de Intrusão se houver
        if (res.activeAlerts.isNotEmpty()) {
            drawIntrusionAlertBanner(canvas, res.activeAlerts, vw, themeColors)
        }
    }

    /**
     * Builds a closed path through the scaled points and fills it faintly before stroking it
     * dashed. The label baseline sits 8 px right of and 8 px above the first vertex.
     */
    private fun drawGeofences(
        canvas: Canvas,
        vw: Float,
        vh: Float,
        colors: TacticalThemeManager.ThemeColors,
        hasAlert: Boolean
    ) {
        for (fence in geofences) {
            if (fence.points.size < 3) continue
            val path = Path()
            val start = fence.points.first()
            path.moveTo(start.x * vw, start.y * vh)
            for (i in 1 until fence.points.size) {
                val p = fence.points[i]
                path.lineTo(p.x * vw, p.y * vh)
            }
            path.close()
            
            val fenceColor = if (hasAlert) colors.statusCritical else colors.primaryAccent
            paintGeofence.color = fenceColor
            
            // Desenha o fundo translúcido com o caminho (path) do polígono
            val paintFill = Paint().apply {
                color = fenceColor
                alpha = 25 // cerca de 10% de opacidade
                style = Paint.Style.FILL
            }
            canvas.drawPath(path, paintFill)
            
            // Desenha o contorno tracejado
            canvas.drawPath(path, paintGeofence)
            
            // Rótulo da Geofence
            val fenceTextPaint = Paint(paintBadgeText).apply {
                textSize = 18f
                color = fenceColor
            }
            canvas.drawText("[PERÍMETRO: ${fence.name}]", start.x * vw + 8f, start.y * vh - 8f, fenceTextPaint)
        }
    }

    /**
     * Per-track drawing goes in this order: trail dots under the box, then fill, border, corner
     * brackets, a title badge above the box, a speed badge below it, and the heading arrow last.
     */
    private fun drawTrack(
        canvas: Canvas,
        track: TacticalTrack,
        vw: Float,
        vh: Float,
        colors: TacticalThemeManager.ThemeColors
    ) {
        val strokeColor = resolveCanonicalColor(track.detectionClass, track.isHostile, colors)
        val rect = track.bbox.toRectF(vw, vh)

        // Cores
        paintBoxFill.color = strokeColor
        // Tracks inside a geofence get a denser fill, 65 of 255 instead of 40.
        paintBoxFill.alpha = if (track.isInsideGeofence) 65 else 40
        paintBoxBorder.color = strokeColor
        paintBoxBorder.alpha = 180

        // Rastro de movimento
        if (showMotionTrails && track.motionTrail.size > 1) {
            paintTrail.color = strokeColor
            for (i in track.motionTrail.indices) {
                val pt = track.motionTrail[i]
                // Opacity and size grow with the index, so later trail points are brighter and
                // larger. With 10 points, index 0 gives 0, raised to 30, and index 9 gives 180
                // with radius 4.75. Since i < size, neither value reaches its maximum of 200 or 5.
                val alpha = ((i.toFloat() / track.motionTrail.size) * 200).toInt().coerceIn(30, 200)
                paintTrail.alpha = alpha
                val radius = 2.5f + (i.toFloat() / track.motionTrail.size) * 2.5f
                canvas.drawCircle(pt.x * vw, pt.y * vh, radius, paintTrail)
            }
        }

        // Fundo semitransparente da caixa
        canvas.drawRect(rect, paintBoxFill)
        canvas.drawRect(rect, paintBoxBorder)

        // Cantos/colchetes tácticos proeminentes
        paintCornerBracket.color = strokeColor
        paintCornerBracket.alpha = 255
        // Each bracket arm is a quarter of the box's shorter side, clamped to 12..32. A 200x80 box
        // gives 20. A 40x40 box gives 10, raised to 12.
        val cLen = (rect.width().coerceAtMost(rect.height()) * 0.25f).coerceIn(12f, 32f)
        // Topo Esquerdo
        canvas.drawLine(rect.left, rect.top, rect.left + cLen, rect.top, paintCornerBracket)
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + cLen, paintCornerBracket)
        // Topo Direito
        canvas.drawLine(rect.right, rect.top, rect.right - cLen, rect.top, paintCornerBracket)
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + cLen, paintCornerBracket)
        // Baixo Esquerdo
        canvas.drawLine(rect.left, rect.bottom, rect.left + cLen, rect.bottom, paintCornerBracket)
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - cLen, paintCornerBracket)
        // Baixo Direito
        canvas.drawLine(rect.right, rect.bottom, rect.right - cLen, rect.bottom, paintCornerBracket)
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - cLen, paintCornerBracket)

        // Textos: Classe | ID | Confiança (%)
        val confidencePct = (track.confidence * 100).toInt()
        val title = "${track.detectionClass.code} #${track.trackId} ${confidencePct}%"
        
        // Fundo do texto principal
        paintBadgeText.color = colors.textPrimary
        val textWidth = paintBadgeText.measureText(title)
        val textHeight = 28f
        // The badge sits 4 px above the box. The clamps keep it on screen near the top edge. With
        // rect.top 100 the badge spans 68..96. With rect.top 10 it spans 4..32, overlapping the
        // box.
        val badgeRect = RectF(
            rect.left,
            (rect.top - textHeight - 4f).coerceAtLeast(4f),
            rect.left + textWidth + 16f,
            (rect.top - 4f).coerceAtLeast(textHeight + 4f)
        )
        paintBadgeBg.color = strokeColor
        paintBadgeBg.alpha = 230
        canvas.drawRoundRect(badgeRect, 6f, 6f, paintBadgeBg)
        // The baseline is placed 7 px above the badge bottom to roughly center the 22 px text in
        // the 28 px badge.
        canvas.drawText(title, badgeRect.left + 8f, badgeRect.bottom - 7f, paintBadgeText)

        // Subcaixa de Velocidade Estimada (km/h)
        val speedText = if (track.velocityKmh > 0.5f) {
            "${String.format(Locale.US, "%.1f", track.velocityKmh)} km/h (${String.format(Locale.US, "%.1f", track.velocityMps)} m/s) ${track.headingDeg.toInt()}°"
        } else {
            "ESTACIONÁRIO"
        }
        paintSubBadgeText.color = colors.textPrimary
        val subTextWidth = paintSubBadgeText.measureText(speedText)
        val subBadgeRect = RectF(
            rect.left,
            rect.bottom + 4f,
            rect.left + subTextWidth + 14f,
            rect.bottom + 26f
        )
        // The same badge paint is reused here with a dark color, so the later dot must set its
        // color again.
        paintBadgeBg.color = Color.parseColor("#0B0F14") // Glass Shard Background
        paintBadgeBg.alpha = 200
        canvas.drawRoundRect(subBadgeRect, 4f, 4f, paintBadgeBg)
        // Borda da sub caixa sutil
        val subBorderPaint = Paint(paintBoxBorder).apply {
            color = strokeColor
            alpha = 160
            strokeWidth = 1f
        }
        canvas.drawRoundRect(subBadgeRect, 4f, 4f, subBorderPaint)
        canvas.drawText(speedText, subBadgeRect.left + 6f, subBadgeRect.bottom - 6f, paintSubBadgeText)

        // Vetor de Velocidade / Heading (Cálculo Cinemático)
        if (showVelocityVectors && track.velocityPxPerSec > 0.015f) {
            val cx = rect.centerX()
            val cy = rect.centerY()
            
            // Converter direção/heading para radianos trigonométricos do Canvas
            val rad = Math.toRadians((track.headingDeg - 90.0))
            val arrowLen = (track.velocityPxPerSec * 150f).coerceIn(24f, 80f)
            val endX = cx + (arrowLen * cos(rad)).toFloat()
            val endY = cy + (arrowLen * sin(rad)).toFloat()
            
            paintVector.color = strokeColor
            paintVector.alpha = 220
            canvas.drawLine(cx, cy, endX, endY, paintVector)
            
            // Pequeno ponto na ponta do vetor de velocidade
            paintBadgeBg.color = strokeColor
            canvas.drawCircle(endX, endY, 3.5f, paintBadgeBg)
        }
    }

    /**
     * A fixed 280x62 panel at (16, 70) in view pixels. It does not scale with the view size, and
     * its counts come straight from the result's tally, unaffected by the class filter.
     */
    private fun drawTargetTallyWidget(
        canvas: Canvas,
        tally: TacticalObjectDetector.TargetTally,
        colors: TacticalThemeManager.ThemeColors
    ) {
        val left = 16f
        val top = 70f
        val width = 280f
        val height = 62f
        val widgetRect = RectF(left, top, left + width, top + height)

        paintTallyBg.color = colors.surfaceGlass
        paintTallyBorder.color = colors.surfaceBorder
        canvas.drawRoundRect(widgetRect, 8f, 8f, paintTallyBg)
        canvas.drawRoundRect(widgetRect, 8f, 8f, paintTallyBorder)

        val titlePaint = Paint(paintBadgeText).apply {
            textSize = 16f
            color = colors.primaryAccent
        }
        canvas.drawText("ALVOS DETECTADOS (IA ON-DEVICE)", left + 10f, top + 20f, titlePaint)

        val countersPaint = Paint(paintBadgeText).apply {
            textSize = 14f
            color = colors.textPrimary
        }
        val tallyStats = "PSN:${tally.personCount} | VEH:${tally.vehicleCount} | DRN:${tally.droneCount} | VES:${tally.vesselCount} | FIR:${tally.fireSmokeCount}"
        canvas.drawText(tallyStats, left + 10f, top + 46f, countersPaint)
    }

    /**
     * Width is 70% of the view, capped at 600, and centered. For a 1080 px view, 756 is capped to
     * 600 and left becomes 240. Only the first alert in the list is described.
     */
    private fun drawIntrusionAlertBanner(
        canvas: Canvas,
        alerts: List<IntrusionAlert>,
        vw: Float,
        colors: TacticalThemeManager.ThemeColors
    ) {
        val height = 44f
        val top = 16f
        val width = (vw * 0.7f).coerceAtMost(600f)
        val left = (vw - width) / 2f
        val rect = RectF(left, top, left + width, top + height)

        val alertBg = Paint().apply {
            color = colors.statusCritical
            alpha = 230
            style = Paint.Style.FILL
        }
        val alertBorder = Paint().apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawRoundRect(rect, 8f, 8f, alertBg)
        canvas.drawRoundRect(rect, 8f, 8f, alertBorder)

        val textPaint = Paint(paintBadgeText).apply {
            textSize = 17f
            color = Color.WHITE
        }
        val firstAlert = alerts.first()
        val warningText = "⚠ ALERTA DE INTRUSÃO: #${firstAlert.trackId} ${firstAlert.detectionClass.name} -> '${firstAlert.geofenceName}'"
        val textWidth = textPaint.measureText(warningText)
        // The text is centered using its measured width. It can spill past the banner edges when
        // the text is wider than the banner.
        canvas.drawText(warningText, left + (width - textWidth) / 2f, top + 28f, textPaint)
    }

    /**
     * A hostile track or a vehicle always gets the critical color, whatever the rest of the
     * mapping says. Other classes map by type, and unlisted classes fall back to the accent color.
     */
    private fun resolveCanonicalColor(
        cls: DetectionClass,
        isHostile: Boolean,
        colors: TacticalThemeManager.ThemeColors
    ): Int {
        if (isHostile || cls == DetectionClass.VEHICLE) return colors.statusCritical
        return when (cls) {
            DetectionClass.FIRE_SMOKE -> colors.statusWarning
            DetectionClass.PERSON -> colors.statusNominal
            DetectionClass.DRONE, DetectionClass.VESSEL -> colors.primaryAccent
            else -> colors.primaryAccent
        }
    }

    /**
     * drawOverlay skips the filter, trails, badges, arrows, tally and banner. It allocates new
     * paints on every call and strokes fences in the accent color only.
     */
    companion object {
        /**
         * Desenha o overlay de detecções diretamente em qualquer Canvas, independente de View.
         */
        fun drawOverlay(
            canvas: Canvas,
            result: AiFrameResult,
            viewWidth: Int,
            viewHeight: Int,
            theme: TacticalTheme = TacticalThemeManager.theme,
            geofences: List<GeofencePolygon> = emptyList()
        ) {
            // Colors come from the requested theme rather than the current global colors. This
            // lets a caller render with a theme other than the active one.
            val themeColors = TacticalThemeManager.getColorsFor(theme)
            val vw = viewWidth.toFloat()
            val vh = viewHeight.toFloat()

            val paintBoxFill = Paint().apply {
                style = Paint.Style.FILL
            }
            val paintBoxBorder = Paint().apply {
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            val paintBadgeText = Paint().apply {
                textSize = 20f
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                color = themeColors.textPrimary
            }
            val paintGeofence = Paint().apply {
                color = themeColors.primaryAccent
                style = Paint.Style.STROKE
                strokeWidth = 2f
                pathEffect = DashPathEffect(floatArrayOf(16f, 10f), 0f)
            }

            // Cercas
            if (geofences.isNotEmpty()) {
                for (fence in geofences) {
                    if (fence.points.size < 3) continue
                    val path = Path()
                    path.moveTo(fence.points[0].x * vw, fence.points[0].y * vh)
                    for (i in 1 until fence.points.size) {
                        path.lineTo(fence.points[i].x * vw, fence.points[i].y * vh)
                    }
                    path.close()
                    canvas.drawPath(path, paintGeofence)
                }
            }

            // Caixas
            for (track in result.tracks) {
                // Unlike resolveCanonicalColor, hostility is ignored here, and color depends on
                // the class alone.
                val strokeColor = when (track.detectionClass) {
                    DetectionClass.VEHICLE -> themeColors.statusCritical
                    DetectionClass.FIRE_SMOKE -> themeColors.statusWarning
                    DetectionClass.PERSON -> themeColors.statusNominal
                    DetectionClass.DRONE, DetectionClass.VESSEL -> themeColors.primaryAccent
                }
                val rect = track.bbox.toRectF(vw, vh)
                
                paintBoxFill.color = strokeColor
                paintBoxFill.alpha = 45
                canvas.drawRect(rect, paintBoxFill)
                
                paintBoxBorder.color = strokeColor
                paintBoxBorder.alpha = 200
                canvas.drawRect(rect, paintBoxBorder)

                val label = "${track.detectionClass.name} #${track.trackId} ${(track.confidence * 100).toInt()}%"
                // The plain label uses the class name rather than its code. Its baseline is 6 px
                // above the box, kept at least at 20 so it stays visible near the top.
                canvas.drawText(label, rect.left, (rect.top - 6f).coerceAtLeast(20f), paintBadgeText)
            }
        }
    }
}
