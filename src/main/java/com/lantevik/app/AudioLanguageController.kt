/*
 * Builds a dialog that lists the player's supported audio tracks and applies the chosen track as a
 * track-selection override, so playback continues without reloading the item. updateButton() and
 * show() both rebuild the list through choices() each time they run, so they reflect the player's
 * tracks at that moment. The only shared state is the dialog field: isOpen() checks it, the
 * dismiss listener clears it, and release() dismisses it. Clicking an option updates the player
 * parameters, may save the language, closes the dialog and relabels the button.
 */
package com.lantevik.app

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * Selector propio de audio e idioma. Construido sobre [ExoPlayer] (Media3),
 * aplica una sobreescritura de selección de pista de audio
 * sin recargar el MediaItem (continuidad de reproducción).
 */
class AudioLanguageController(
    private val host: Activity,
    private val player: ExoPlayer,
) {

    /**
     * Non-null only while a dialog built by show() is alive; the dismiss listener resets it to
     * null.
     */
    private var dialog: AlertDialog? = null

    fun isOpen(): Boolean = dialog?.isShowing == true

    private data class AudioChoice(
        val group: Tracks.Group,
        val index: Int,
        val name: String,
        val selected: Boolean,
        /** Idioma de la pista (null si falta, está vacío o es "und"). */
        val language: String?,
    )

    /**
     * Walks every audio group and keeps only the tracks the player reports as supported, in group
     * order and then track order. Each name joins the display language, rendered in the Spanish
     * used in Uruguay, with the format label. For example, language "en" with label "Stereo" gives
     * the Spanish name for English followed by " · Stereo". When there is neither a language nor a
     * label, the fallback number is out.size + 1, so skipped unsupported tracks leave no gaps in
     * the numbering.
     */
    private fun choices(): List<AudioChoice> {
        val out = mutableListOf<AudioChoice>()
        player.currentTracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_AUDIO) return@forEach
            repeat(group.length) { idx ->
                if (!group.isTrackSupported(idx)) return@repeat
                val fmt = group.getTrackFormat(idx)
                // Blank codes and "und" become null, so they neither produce a language name nor
                // get stored as a preference later.
                val lang = fmt.language?.takeIf { it.isNotBlank() && it != "und" }
                val languageName = lang?.let {
                    // Underscores become hyphens so a code such as "pt_BR" parses as a language
                    // tag. Any exception or blank display name falls back to null.
                    runCatching {
                        java.util.Locale.forLanguageTag(it.replace('_', '-'))
                            .getDisplayLanguage(java.util.Locale.forLanguageTag("es-UY"))
                    }.getOrNull()?.takeIf(String::isNotBlank)
                }
                val label = fmt.label?.takeIf { it.isNotBlank() }
                val name = when {
                    label != null && languageName != null -> "$languageName · $label"
                    label != null -> label
                    languageName != null -> languageName
                    else -> "Pista ${out.size + 1}"
                }
                out += AudioChoice(group, idx, name, group.isTrackSelected(idx), language = lang)
            }
        }
        return out
    }

    /**
     * Shows the selected track's name, or the first track's name if none is marked selected. The
     * name is cut to 24 characters, and the generic title is used when there are no tracks.
     */
    fun updateButton(button: Button) {
        val choices = choices()
        button.text = if (choices.isEmpty()) {
            "AUDIO E IDIOMAS"
        } else {
            val active = choices.firstOrNull { it.selected } ?: choices[0]
            "AUDIO  ·  ${active.name.take(24)}"
        }
        button.contentDescription = "Audio e idiomas. Elegir pista de audio disponible."
    }

    private fun panelBackground() = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(Color.rgb(22, 14, 40), Color.rgb(8, 10, 24))
    ).apply {
        cornerRadius = 20f
        setStroke(2, Color.rgb(129, 87, 218))
    }

    /**
     * Returns early while a dialog is showing, so repeated presses don't stack dialogs.
     * selectedIndex falls back to 0 when nothing is selected, and it later decides which option
     * gets focus.
     */
    fun show(button: Button) {
        if (isOpen()) return
        val choices = choices()
        val selectedIndex = choices.indexOfFirst { it.selected }.takeIf { it >= 0 } ?: 0

        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(30, 22, 30, 24)
            background = panelBackground()
        }
        root.addView(showLabel("TV NEO PLUS  ·  AUDIO E IDIOMAS", 20f, Color.WHITE))
        root.addView(
            showLabel(
                when {
                    choices.size > 1 -> "Elegí una pista disponible. La película continuará sin reiniciarse."
                    choices.size == 1 -> "Este contenido tiene una sola pista de audio reconocida."
                    else -> "Cargando pistas o este contenido todavía no informa pistas de audio."
                },
                14f,
                Color.rgb(200, 189, 225)
            )
        )
        val optionButtons = mutableListOf<Button>()
        val optionList = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Options are created in the same order as choices(), so the indices in optionButtons line
        // up with selectedIndex.
        choices.forEach { choice ->
            val option = Button(host).apply {
                isAllCaps = false
                text = (if (choice.selected) "✓  " else "    ") + choice.name
                textSize = 17f
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setTextColor(Color.WHITE)
                setPadding(18, 12, 18, 12)
                background = GradientDrawable().apply {
                    cornerRadius = 12f
                    setColor(if (choice.selected) Color.rgb(74, 46, 135) else Color.rgb(32, 27, 54))
                    setStroke(2, if (choice.selected) Color.rgb(177, 137, 255) else Color.rgb(72, 57, 108))
                }
                isFocusable = true
                // buildUpon() keeps the other selection settings and replaces only the audio
                // override.
                setOnClickListener {
                    val newParams = player.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(choice.group.mediaTrackGroup, choice.index))
                    // After trimming, a code shorter than 2 or longer than 18 characters is
                    // neither set as preferred nor saved, but the override is still applied.
                    val preferredLanguage = choice.language
                        ?.trim()
                        ?.takeIf { it.length in 2..18 }
                    if (preferredLanguage != null) {
                        newParams.setPreferredAudioLanguage(preferredLanguage)
                        // Saves the language under "preferred_language" in
                        // "vod_audio_preferences"; apply() writes it asynchronously.
                        host.getSharedPreferences("vod_audio_preferences", Activity.MODE_PRIVATE)
                            .edit()
                            .putString("preferred_language", preferredLanguage)
                            .apply()
                    }
                    // Assigning the new parameters is what switches the track; the item is not
                    // prepared again.
                    player.trackSelectionParameters = newParams.build()
                    dialog?.dismiss()
                    updateButton(button)
                }
            }
            optionButtons += option
            optionList.addView(
                option,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 9 }
            )
        }
        val optionScroll = ScrollView(host).apply {
            isFillViewport = false
            addView(optionList)
        }
        // A height of 0 with weight 1 gives the scroll area only the space left after the labels
        // and the back button, so the back button stays on screen when there are many tracks.
        root.addView(
            optionScroll,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )
        val back = Button(host).apply {
            isAllCaps = false
            text = "VOLVER A LA PELÍCULA"
            setTextColor(Color.WHITE)
            textSize = 15f
            setOnClickListener { dialog?.dismiss() }
        }
        root.addView(back)

        // The dismiss listener runs for every way of closing (option click, back button,
        // release()), so each time the field is cleared and focus returns to the button.
        dialog = AlertDialog.Builder(host).create().also { dialogToShow ->
            dialogToShow.setView(root)
            dialogToShow.setOnDismissListener {
                dialog = null
                button.visibility = View.VISIBLE
                button.requestFocus()
            }
            dialog = dialogToShow
            dialogToShow.show()
            // The width is 72% of the screen capped at 900 px, and the height is 82% capped at 850
            // px. For example, a 1280x720 screen gives 921 capped to 900 by 590.
            val width = (host.resources.displayMetrics.widthPixels * 0.72f).toInt().coerceAtMost(900)
            val height = (host.resources.displayMetrics.heightPixels * 0.82f).toInt().coerceAtMost(850)
            // A transparent window background lets the rounded corners of root's gradient show.
            dialogToShow.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialogToShow.window?.setLayout(width, height)
            (optionButtons.getOrNull(selectedIndex.coerceAtLeast(0)) ?: back).requestFocus()
        }
    }

    private fun showLabel(text: String, size: Float, color: Int) = TextView(host).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(10, 8, 10, 14)
    }

    /**
     * Dismissing runs the dismiss listener, which also refocuses the button. The field ends up
     * null even when no dialog was open.
     */
    fun release() {
        dialog?.dismiss()
        dialog = null
    }

}
