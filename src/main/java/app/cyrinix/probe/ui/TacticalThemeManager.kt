/*
 * Keeps the app-wide tactical theme in a singleton: three fixed palettes, the selected theme, and
 * callbacks that are told when the theme changes. Only setTheme and cycleTheme change the current
 * theme, and both run under the object's lock and send the new palette to each registered
 * callback. The builder helpers combine a palette with screen density to make GradientDrawables
 * and MaterialButton tints. They read the palette only when called, so a view stays current only
 * if it registers a listener and restyles itself when that listener fires.
 */
package app.cyrinix.probe.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CopyOnWriteArrayList

object TacticalThemeManager {

    /**
     * The order of these constants does not set the switching order; cycleTheme writes out its own
     * rotation.
     */
    enum class TacticalTheme(val displayName: String, val label: String) {
        DARK_GLASS("Dark Glassmorphism", "DARK GLASS"),
        SUNBURST("Sunburst Solar (Alto Contraste)", "SUNBURST"),
        NVG_RED("Night Ops (NVG Red Light)", "NVG RED")
    }

    /**
     * One palette per theme; strokeWidthDp is in dp and is multiplied by screen density wherever a
     * border is drawn.
     */
    data class ThemeColors(
        val theme: TacticalTheme,
        val background: Int,
        val surface: Int,
        val surfaceGlass: Int,
        val surfaceBorder: Int,
        val primaryAccent: Int,
        val secondaryAccent: Int,
        val statusNominal: Int,
        val statusWarning: Int,
        val statusCritical: Int,
        val textPrimary: Int,
        val textSecondary: Int,
        val textMuted: Int,
        val badgeLiveBg: Int,
        val badgeAccentBg: Int,
        val isGlassmorphism: Boolean,
        val strokeWidthDp: Int,
        val hudAlpha: Float
    )

    /**
     * The three configs are built once, when the object is first used, and getColorsFor returns
     * these same instances every time.
     */
    private val DARK_GLASS_CONFIG = ThemeColors(
        theme = TacticalTheme.DARK_GLASS,
        background = Color.parseColor("#06080C"),
        surface = Color.parseColor("#0D1118"),
        surfaceGlass = Color.argb(204, 0x0B, 0x0F, 0x14),           // #0B0F14 @ 80% opacity
        surfaceBorder = Color.argb(40, 0x00, 0xE5, 0xFF),            // #00E5FF @ 15% opacity
        primaryAccent = Color.parseColor("#00E5FF"),                 // Neon Cyan
        secondaryAccent = Color.parseColor("#00B4D8"),               // Dim Cyan
        statusNominal = Color.parseColor("#00E676"),                 // Neon Green
        statusWarning = Color.parseColor("#FFA726"),                 // Warning Orange/Amber
        statusCritical = Color.parseColor("#FF5252"),                // Neon Red
        textPrimary = Color.parseColor("#F8FAFC"),
        textSecondary = Color.parseColor("#94A3B8"),
        textMuted = Color.parseColor("#64748B"),
        badgeLiveBg = Color.argb(40, 0x00, 0xE6, 0x76),              // Soft Green
        badgeAccentBg = Color.argb(40, 0x00, 0xE5, 0xFF),            // Soft Cyan
        isGlassmorphism = true,
        strokeWidthDp = 1,
        hudAlpha = 0.92f
    )

    /**
     * Fills are opaque and the border is 2dp, twice as wide as in the other two palettes.
     */
    private val SUNBURST_CONFIG = ThemeColors(
        theme = TacticalTheme.SUNBURST,
        background = Color.parseColor("#000000"),
        surface = Color.parseColor("#121212"),
        surfaceGlass = Color.parseColor("#000000"),                  // Solid black background
        surfaceBorder = Color.parseColor("#FFD600"),                 // High contrast neon yellow border
        primaryAccent = Color.parseColor("#FFD600"),                 // Sunburst Electric Yellow
        secondaryAccent = Color.parseColor("#FFFFFF"),               // Pure white accent
        statusNominal = Color.parseColor("#00FF66"),                 // Bright neon green
        statusWarning = Color.parseColor("#FF9100"),                 // High contrast dark orange
        statusCritical = Color.parseColor("#FF1744"),                // Pure red
        textPrimary = Color.parseColor("#FFFFFF"),                   // Pure white for text
        textSecondary = Color.parseColor("#FFD600"),                 // Highlighted yellow
        textMuted = Color.parseColor("#E0E0E0"),                     // Light gray
        badgeLiveBg = Color.argb(230, 0x00, 0xFF, 0x66),             // Bright green solid badge
        badgeAccentBg = Color.argb(230, 0xFF, 0xD6, 0x00),           // Bright yellow solid badge
        isGlassmorphism = false,
        strokeWidthDp = 2,
        hudAlpha = 1.0f
    )

    /**
     * statusCritical is the same color as primaryAccent, and both badge backgrounds are the same,
     * so live and accent badges look alike in this theme.
     */
    private val NVG_RED_CONFIG = ThemeColors(
        theme = TacticalTheme.NVG_RED,
        background = Color.parseColor("#000000"),
        surface = Color.parseColor("#140000"),
        surfaceGlass = Color.argb(220, 0x14, 0x00, 0x00),
        surfaceBorder = Color.argb(120, 0xFF, 0x17, 0x44),
        primaryAccent = Color.parseColor("#FF1744"),
        secondaryAccent = Color.parseColor("#D50000"),
        statusNominal = Color.parseColor("#FF5252"),
        statusWarning = Color.parseColor("#FF7961"),
        statusCritical = Color.parseColor("#FF1744"),
        textPrimary = Color.parseColor("#FF5252"),
        textSecondary = Color.parseColor("#FF8A80"),
        textMuted = Color.parseColor("#801515"),
        badgeLiveBg = Color.argb(60, 0xFF, 0x17, 0x44),
        badgeAccentBg = Color.argb(60, 0xFF, 0x17, 0x44),
        isGlassmorphism = false,
        strokeWidthDp = 1,
        hudAlpha = 0.9f
    )

    /**
     * Volatile, so that theme and colors, which read without the lock, see the latest value
     * written by setTheme.
     */
    @Volatile
    private var currentTheme: TacticalTheme = TacticalTheme.DARK_GLASS
    /**
     * Iteration works on a snapshot, so a callback can remove itself while it is being notified
     * without breaking the loop.
     */
    private val listeners = CopyOnWriteArrayList<(ThemeColors) -> Unit>()

    val theme: TacticalTheme get() = currentTheme

    /**
     * Looked up again on every read, so it always follows the current theme and never holds a
     * stale palette.
     */
    val colors: ThemeColors get() = getColorsFor(currentTheme)

    fun getColorsFor(theme: TacticalTheme): ThemeColors {
        return when (theme) {
            TacticalTheme.DARK_GLASS -> DARK_GLASS_CONFIG
            TacticalTheme.SUNBURST -> SUNBURST_CONFIG
            TacticalTheme.NVG_RED -> NVG_RED_CONFIG
        }
    }

    /**
     * The lock covers both the write and the notification loop, so two switches at the same time
     * cannot deliver palettes out of order. Callbacks run on the caller's thread while the lock is
     * held.
     */
    @Synchronized
    fun setTheme(theme: TacticalTheme) {
        // Choosing the theme that is already active does nothing, and no callback fires.
        if (currentTheme == theme) return
        currentTheme = theme
        val config = colors
        // Only Exception is caught, so a failing callback does not stop the callbacks after it;
        // Errors still propagate.
        listeners.forEach { callback ->
            try {
                callback(config)
            } catch (e: Exception) {
                // Isolate crashes
            }
        }
    }
    
    /**
     * Calling setTheme here takes the same monitor again, which is allowed because the JVM lock is
     * reentrant. Example: NVG_RED goes to DARK_GLASS and returns DARK_GLASS.
     */
    @Synchronized
    fun cycleTheme(): TacticalTheme {
        val next = when (currentTheme) {
            TacticalTheme.DARK_GLASS -> TacticalTheme.SUNBURST
            TacticalTheme.SUNBURST -> TacticalTheme.NVG_RED
            TacticalTheme.NVG_RED -> TacticalTheme.DARK_GLASS
        }
        setTheme(next)
        return next
    }

    fun addListener(listener: (ThemeColors) -> Unit) {
        // Matching uses equals, which for a lambda normally means the same instance, so
        // registering the same lambda twice keeps only one entry.
        listeners.addIfAbsent(listener)
        // Fires right away with the current palette, even if the listener was already registered,
        // so the caller can style its views without waiting for a theme change.
        listener(colors)
    }

    fun removeListener(listener: (ThemeColors) -> Unit) {
        // Only the same lambda instance that was passed to addListener is removed; a new lambda
        // literal will not match.
        listeners.remove(listener)
    }

    /**
     * Creates a dynamic GradientDrawable matching the given theme.
     */
    fun createTacticalBackground(
        context: Context,
        cornerRadiusDp: Float = 12f,
        theme: TacticalTheme = currentTheme
    ): GradientDrawable {
        val config = getColorsFor(theme)
        val density = context.resources.displayMetrics.density
        val radiusPx = cornerRadiusDp * density
        // Truncation could produce zero, so the width is raised to at least 1px. Example: 1dp at
        // density 0.75 gives 0, which becomes 1; 2dp at density 3 gives 6.
        val borderWidthPx = (config.strokeWidthDp * density).toInt().coerceAtLeast(1)

        // Each call makes a new drawable with fixed colors, and a later theme switch does not
        // change it.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radiusPx
            setColor(config.surfaceGlass)
            setStroke(borderWidthPx, config.surfaceBorder)
        }
    }

    /**
     * Creates a tactical badge background.
     */
    fun createBadgeBackground(
        context: Context,
        bgColor: Int,
        borderColor: Int? = null,
        cornerRadiusDp: Float = 8f
    ): GradientDrawable {
        val density = context.resources.displayMetrics.density
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = cornerRadiusDp * density
            setColor(bgColor)
            // Without a border color no stroke is set. With one, the stroke is always 1dp,
            // whatever the theme's strokeWidthDp.
            if (borderColor != null) {
                setStroke((1 * density).toInt().coerceAtLeast(1), borderColor)
            }
        }
    }

    /**
     * Updates styling for Material Button components.
     */
    fun styleButton(button: MaterialButton, theme: TacticalTheme = currentTheme, isAccent: Boolean = false) {
        val config = getColorsFor(theme)
        val density = button.context.resources.displayMetrics.density
        val borderWidthPx = (config.strokeWidthDp * density).toInt().coerceAtLeast(1)

        // An accent button uses primaryAccent for its text, icon and border on a badgeAccentBg
        // fill. Any other button uses neutral text on a surfaceGlass fill, which makes it look
        // like the panels from createTacticalBackground.
        if (isAccent) {
            button.setTextColor(config.primaryAccent)
            button.iconTint = ColorStateList.valueOf(config.primaryAccent)
            button.strokeColor = ColorStateList.valueOf(config.primaryAccent)
            button.strokeWidth = borderWidthPx
            button.backgroundTintList = ColorStateList.valueOf(config.badgeAccentBg)
        } else {
            button.setTextColor(config.textPrimary)
            button.iconTint = ColorStateList.valueOf(config.textSecondary)
            button.strokeColor = ColorStateList.valueOf(config.surfaceBorder)
            button.strokeWidth = borderWidthPx
            button.backgroundTintList = ColorStateList.valueOf(config.surfaceGlass)
        }
    }
}
