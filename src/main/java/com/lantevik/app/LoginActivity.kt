/*
 * Builds the login screen in code and fills it with the server URL, user and password last saved
 * in the "iptv" preferences. When Enter is pressed it checks that all three fields are filled,
 * then calls testConnection on a background thread. The values are written back to preferences and
 * MainActivity opens only when that check returns true; otherwise the button is restored so the
 * user can retry. prefs must be assigned before anything reads it, which is why it is set at the
 * start of onCreate.
 */
package com.lantevik.app

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate. It is read to prefill the fields and written only after a
     * successful connection test.
     */
    private lateinit var prefs: android.content.SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // One private preferences file holds the three keys "url", "user" and "pass". They are
        // read below to prefill the form and written under the same names on success.
        prefs = getSharedPreferences("iptv", MODE_PRIVATE)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(50, 100, 50, 50)

        val title = TextView(this)
        title.text = "TV Neo Plus"
        title.setTextColor(Color.WHITE)
        title.textSize = 32f
        title.typeface = Typeface.DEFAULT_BOLD
        title.gravity = android.view.Gravity.CENTER

        val subtitle = TextView(this)
        subtitle.text = "IPTV Premium Experience"
        subtitle.setTextColor(Color.rgb(229, 9, 20))
        subtitle.textSize = 18f
        subtitle.typeface = Typeface.DEFAULT_BOLD
        subtitle.gravity = android.view.Gravity.CENTER

        val urlInput = makeInput("URL del servidor")
        val userInput = makeInput("Usuario")
        val passInput = makeInput("Contraseña")

        // The password starts masked. passwordVisible below tracks which of the two input types is
        // currently applied.
        passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD

        // A local captured by the click lambda, so its state lasts only as long as this view tree.
        // When onCreate runs again, the field starts masked and the flag starts false.
        var passwordVisible = false

        val showPasswordButton = Button(this)
        showPasswordButton.text = "👁 Ver contraseña"
        showPasswordButton.setTextColor(Color.WHITE)
        showPasswordButton.textSize = 17f
        showPasswordButton.typeface = Typeface.DEFAULT_BOLD
        showPasswordButton.isAllCaps = false
        showPasswordButton.isFocusable = true
        showPasswordButton.isFocusableInTouchMode = true

        // Esto evita que Android TV meta mucho espacio arriba y abajo
        showPasswordButton.stateListAnimator = null
        // Button keeps two separate minimum-height constraints, its own minHeight and View's
        // minimumHeight, so both are zeroed to let the 66-pixel height below take effect.
        showPasswordButton.minHeight = 0
        showPasswordButton.minimumHeight = 0
        showPasswordButton.includeFontPadding = false

        val eyeBg = GradientDrawable()
        eyeBg.cornerRadius = 22f
        eyeBg.setColor(Color.rgb(30, 30, 30))
        eyeBg.setStroke(3, Color.rgb(95, 95, 95))
        showPasswordButton.background = eyeBg

        // The height is in raw pixels, not dp, so the button's physical size changes with screen
        // density.
        val eyeParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            66
        )
        eyeParams.setMargins(0, 8, 0, 18)
        showPasswordButton.layoutParams = eyeParams

        // Subimos un poco el texto dentro del propio botón
        showPasswordButton.setPadding(0, 0, 0, 2)

        showPasswordButton.setOnClickListener {
            passwordVisible = !passwordVisible

            if (passwordVisible) {
                // Reassigning inputType can move the caret, so the setSelection call after the
                // if/else puts it back at the end. For example, with a 6-character password the
                // caret lands at index 6.
                passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                showPasswordButton.text = "🙈 Ocultar contraseña"
            } else {
                passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                showPasswordButton.text = "👁 Ver contraseña"
            }

            passInput.setSelection(passInput.text.length)
        }

        // Builds a new drawable on each focus change. Focus gives a lighter fill, a 5-pixel red
        // stroke and a 1.025 scale over 110 ms. Losing focus restores the same look as eyeBg.
        showPasswordButton.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(110)
                .start()

            val bg = GradientDrawable()
            bg.cornerRadius = 22f
            bg.setColor(if (hasFocus) Color.rgb(45, 45, 45) else Color.rgb(30, 30, 30))
            bg.setStroke(
                if (hasFocus) 5 else 3,
                if (hasFocus) Color.rgb(229, 9, 20) else Color.rgb(95, 95, 95)
            )
            v.background = bg
        }

        val enterButton = Button(this)
        enterButton.text = "▶ Entrar"
        enterButton.setTextColor(Color.WHITE)
        enterButton.textSize = 21f
        enterButton.typeface = Typeface.DEFAULT_BOLD
        enterButton.isAllCaps = false
        enterButton.isFocusable = true
        enterButton.isFocusableInTouchMode = true

        // Esto evita que Android TV meta mucho espacio arriba y abajo
        enterButton.stateListAnimator = null
        enterButton.minHeight = 0
        enterButton.minimumHeight = 0
        enterButton.includeFontPadding = false

        // Matches the unfocused state that the focus listener below redraws, so the button looks
        // the same before and after it first gains focus.
        val normalBg = GradientDrawable()
        normalBg.cornerRadius = 26f
        normalBg.setColor(Color.rgb(229, 9, 20))
        normalBg.setStroke(3, Color.rgb(255, 80, 90))
        enterButton.background = normalBg

        val buttonParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            76
        )
        buttonParams.setMargins(0, 14, 0, 0)
        enterButton.layoutParams = buttonParams

        // Subimos un poco el texto dentro del propio botón
        enterButton.setPadding(0, 0, 0, 2)

        // The focused state is stronger than on the other controls: a 1.035 scale, a brighter red
        // fill and a 6-pixel white stroke.
        enterButton.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.035f else 1f)
                .scaleY(if (hasFocus) 1.035f else 1f)
                .setDuration(120)
                .start()

            val bg = GradientDrawable()
            bg.cornerRadius = 26f
            bg.setColor(if (hasFocus) Color.rgb(255, 25, 40) else Color.rgb(229, 9, 20))
            bg.setStroke(
                if (hasFocus) 6 else 3,
                if (hasFocus) Color.WHITE else Color.rgb(255, 80, 90)
            )
            v.background = bg
        }

        // The order of addView calls sets the vertical order and, with it, the default up/down
        // D-pad focus path.
        root.addView(title)
        root.addView(subtitle)
        root.addView(urlInput)
        root.addView(userInput)
        root.addView(passInput)
        root.addView(showPasswordButton)
        root.addView(enterButton)

        setContentView(root)

        // The "" default means a first launch shows empty fields, so the hints stay visible.
        urlInput.setText(prefs.getString("url", ""))
        userInput.setText(prefs.getString("user", ""))
        passInput.setText(prefs.getString("pass", ""))

        enterButton.setOnClickListener {
            // The trimmed values are used both for the request and for what gets saved.
            val url = urlInput.text.toString().trim()
            val user = userInput.text.toString().trim()
            val pass = passInput.text.toString().trim()

            // If any field is empty after trimming, the user gets a toast and no request is made.
            if (url.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                Toast.makeText(this, "Completa todos los campos", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // On success the activity finishes, so the label is reset only in the failure branch.
            // Meanwhile the button takes no press, yet keeps the remote's focus (disabling would
            // drop it).
            enterButton.text = "Conectando..."
            enterButton.isClickable = false

            // The connection test runs on the IO dispatcher in the activity's scope, so it ends
            // with the activity. Preferences, toasts and view updates then switch back to Main.
            lifecycleScope.launch(Dispatchers.IO) {
                // testConnection blocks on network I/O, which is allowed here because this block
                // runs on the IO dispatcher.
                val ok = testConnection(url, user, pass)

                withContext(Dispatchers.Main) {
                    if (ok) {
                        // Saving only in the success branch leaves the previously stored values
                        // untouched after a failed attempt. apply() writes to disk asynchronously.
                        prefs.edit()
                            .putString("url", url)
                            .putString("user", user)
                            .putString("pass", pass)
                            .apply()

                        Toast.makeText(this@LoginActivity, "Conectado correctamente", Toast.LENGTH_SHORT).show()

                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        // Finishing removes the login screen, so pressing Back from MainActivity
                        // does not return here.
                        finish()
                    } else {
                        // Restores the idle label and accepts presses again, so the user can edit
                        // the fields and retry.
                        enterButton.text = "▶ Entrar"
                        enterButton.isClickable = true
                        Toast.makeText(
                            this@LoginActivity,
                            "Error: datos incorrectos o servidor caído",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Returns a styled single-line EditText that already carries its layout params, so the caller
     * only has to add it to root. Its focus listener swaps in a fresh background drawable, in the
     * same way as the buttons.
     */
    private fun makeInput(hintText: String): EditText {
        val input = EditText(this)
        input.hint = hintText
        input.setHintTextColor(Color.rgb(190, 190, 190))
        input.setTextColor(Color.WHITE)
        input.textSize = 19f
        input.typeface = Typeface.DEFAULT_BOLD
        input.isSingleLine = true
        input.isFocusable = true
        input.isFocusableInTouchMode = true
        input.setPadding(28, 0, 28, 0)

        val normalBg = GradientDrawable()
        normalBg.cornerRadius = 22f
        normalBg.setColor(Color.rgb(18, 18, 18))
        normalBg.setStroke(3, Color.rgb(95, 95, 95))
        input.background = normalBg

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            76
        )
        params.setMargins(0, 12, 0, 12)
        input.layoutParams = params

        input.setOnFocusChangeListener { v, hasFocus ->
            v.animate()
                .scaleX(if (hasFocus) 1.025f else 1f)
                .scaleY(if (hasFocus) 1.025f else 1f)
                .setDuration(110)
                .start()

            val bg = GradientDrawable()
            bg.cornerRadius = 22f
            // A focused field uses gray 36, and an idle one uses 18, which matches normalBg.
            val gray = if (hasFocus) 36 else 18
            bg.setColor(Color.rgb(gray, gray, gray))
            bg.setStroke(
                if (hasFocus) 6 else 3,
                if (hasFocus) Color.rgb(229, 9, 20) else Color.rgb(95, 95, 95)
            )
            v.background = bg
        }

        return input
    }

    /**
     * Blocking network read, so callers must run it off the main thread. Any exception (bad URL,
     * I/O, HTTP error) yields false, as does a body whose "user_info" lacks auth 1 (refused credentials).
     */
    private fun testConnection(url: String, user: String, pass: String): Boolean {
        return try {
            // The user name and password go through URLEncoder form encoding, so a space becomes
            // "+" and "&" becomes "%26". The url is inserted exactly as the user typed it.
            val api = "$url/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}" +
                    "&password=${URLEncoder.encode(pass, "UTF-8")}"
            // Connect and read each have their own 15-second limit, so a stalled server can take
            // about 30 seconds before the call returns false.
            val connection = URL(api).openConnection().apply { connectTimeout = 15000; readTimeout = 15000 }
            val response = connection.getInputStream().bufferedReader().use { it.readText() }
            // If "user_info" is missing or is not an object, the safe call yields null, and null
            // == 1 is false. optInt returns 0 for a missing "auth" and turns a numeric string such
            // as "1" into 1.
            JSONObject(response).optJSONObject("user_info")?.optInt("auth") == 1
        } catch (_: Exception) {
            false
        }
    }
}
