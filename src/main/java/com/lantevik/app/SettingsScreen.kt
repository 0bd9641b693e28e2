/*
 * Builds a settings screen that shows whether a portal and a user are stored, then offers two
 * actions. The refresh card calls onRefreshContent straight away. The clear-login card only opens
 * a confirmation dialog, and onClearSavedLogin runs only from that dialog's confirm button. The
 * remembered showConfirm flag is the only state, and every way out of the dialog sets it back to
 * false. BasicCard draws the fixed-height status rows, and the screen reveals only whether each
 * stored value is blank, never the value itself.
 */
package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont

@Composable
fun SettingsScreen(
    portal: String,
    user: String,
    onRefreshContent: () -> Unit,
    onClearSavedLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    // remember keeps this flag only while SettingsScreen stays in composition, so the dialog
    // starts closed whenever the screen is composed again from scratch.
    var showConfirm by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        gothicBlack,
                        gothicViolet.copy(alpha = 0.22f),
                        gothicSurface,
                        gothicBlack
                    )
                )
            )
    ) {
        Text(
            "AJUSTES",
            color = gothicBone,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            fontFamily = gothicDisplayFont
        )

        Text(
            "CUENTA Y DISPOSITIVO",
            color = gothicGlow,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = gothicDisplayFont
        )

        Spacer(Modifier.height(18.dp))

        // isBlank counts empty and whitespace-only strings as missing, so a portal of "  " shows
        // "Sin portal"; any other text shows a fixed label instead of the stored value.
        BasicCard("Portal guardado", if (portal.isBlank()) "Sin portal" else "Configurado y listo")
        Spacer(Modifier.height(8.dp))
        BasicCard("Usuario guardado", if (user.isBlank()) "Sin usuario" else "Perfil protegido")

        Spacer(Modifier.height(22.dp))

        // Refresh has no confirmation step, and the lambda's parameter is ignored because the
        // content does not change with it.
        TvNeoFocusableCard(
            radius = 14,
            onClick = onRefreshContent
        ) { _ ->
            Column {
                Text("Actualizar canales, películas y series")
                Text("Vuelve a cargar catálogo seguro")
            }
        }

        Spacer(Modifier.height(12.dp))

        // Unlike refresh, this card only raises the flag, so the destructive callback cannot fire
        // from a single click.
        TvNeoFocusableCard(
            radius = 14,
            onClick = { showConfirm = true }
        ) { _ ->
            Column {
                Text("Borrar login guardado")
                Text("Vuelve a pedir portal y usuario")
            }
        }

        Spacer(Modifier.height(20.dp))

        Text(
            "TV NEO PLUS • EL UNIVERSO EN TUS MANOS",
            color = gothicSilver,
            fontSize = 13.sp,
            fontFamily = gothicDisplayFont
        )
    }

    // The dialog is composed after the Column and exists only while the flag is true.
    if (showConfirm) {
        // On confirm, the flag is cleared before onClearSavedLogin is called, so the dialog is
        // dismissed whatever the callback does next; back or outside taps go through
        // onDismissRequest and clear nothing.
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    onClearSavedLogin()
                }) {
                    Text("BORRAR")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text("CANCELAR")
                }
            },
            title = { Text("Borrar login") },
            text = { Text("Se borrará el portal y usuario guardados en este dispositivo.") }
        )
    }
}

/**
 * Card height is fixed at 78dp, so the content must fit inside it rather than make the card grow.
 */
@Composable
fun BasicCard(title: String, subtitle: String) {
    // One shape object is passed to both background and border so that their rounded corners line
    // up.
    val shape = RoundedCornerShape(12.dp)
    // Background and border come before padding, so the 16dp inset moves only the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(78.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(gothicSurfaceRaised, gothicBlood.copy(alpha = 0.28f), gothicBlack)
                ),
                shape = shape
            )
            .border(1.dp, gothicBorder.copy(alpha = 0.55f), shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Column {
            Text(
                title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = gothicDisplayFont
            )
            // maxLines caps the subtitle at two lines to keep it within the fixed height; the
            // title has no such cap.
            Text(subtitle, color = gothicSilver, fontSize = 12.sp, maxLines = 2)
        }
    }
}
