/*
 * Runs an update check once when the gate enters composition and keeps the result in Compose
 * state. While that result is non-null, it shows a dialog whose buttons record the prompt for that
 * version code and, unless the update is mandatory, clear the state to hide it. The file also
 * defines interval constants in milliseconds.
 */
package com.lantevik.app

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

private const val UPDATE_MANIFEST_URL = "https://updates.example/releases/android-latest.json"
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
 */
const val PROMPT_INTERVAL_MS = 24L * 60L * 60L * 1000L
/**
 * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours.
 */
const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L
private const val EXPECTED_PACKAGE = "com.lantevik.app"
private const val EXPECTED_SIGNER_SHA256 = "fd6ff0db32ca214f20a90d1c9d0644835ac48043730d6783deae56caa4fd4ac6"

/** Shows the dialog for an available update and opens its download URL; mandatory updates cannot be dismissed. */
@Composable
fun TVNeoUpdateGate() {
    val context = LocalContext.current
    val update = remember { mutableStateOf<TVNeoUpdateInfo?>(null) }
    // The Unit key makes the check run once per entry into composition, and writing the result
    // recomposes the gate.
    LaunchedEffect(Unit) { update.value = TVNeoUpdateChecker.checkIfAvailable(context) }
    // Nothing is rendered while no update is known.
    val info = update.value ?: return
    AlertDialog(
        onDismissRequest = {
            if (!info.mandatory) {
                TVNeoUpdateChecker.recordPrompt(context, info.versionCode)
                update.value = null
            }
        },
        title = { Text("Actualización disponible") },
        text = {
            Text("TV NEO PLUS ${info.version} está disponible. La descarga se realizará únicamente desde updates.example.")
        },
        confirmButton = {
            Button(onClick = {
                TVNeoUpdateChecker.recordPrompt(context, info.versionCode)
                runCatching {
                    // runCatching drops any failure to start the view activity, so a mandatory
                    // dialog simply stays open.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadUrl))
                    )
                }
                if (!info.mandatory) update.value = null
            }) { Text("Descargar actualización") }
        },
        dismissButton = if (info.mandatory) null else {
            {
                TextButton(onClick = { TVNeoUpdateChecker.recordPrompt(context, info.versionCode); update.value = null }) {
                    Text("Ahora no")
                }
            }
        }
    )
}
