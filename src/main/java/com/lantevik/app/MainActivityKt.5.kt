package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Profile card: tapping the upper part opens the profile, while "Eliminar" only opens a
 * confirmation dialog, and onDelete runs only after it is confirmed.
 */
@Composable
fun AccountProfileCard(
    account: IptvAccount,
    profileNumber: Int,
    compactPhone: Boolean = false,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // El foco de la columna interior (la que tiene clickable) controla el
    // borde y la escala de toda la tarjeta.
    var cardFocused by remember { mutableStateOf(false) }
    // This is remembered per card instance, so each card controls its own confirmation dialog.
    var showDeleteDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .width(if (compactPhone) 160.dp else 190.dp)
            .graphicsLayer {
                // Scaling in graphicsLayer happens at draw time, so the 6% growth on focus leaves
                // the layout size unchanged and neighbouring cards do not shift.
                val scale = if (cardFocused) 1.06f else 1f
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        gothicGlow.copy(alpha = if (cardFocused) 0.22f else 0.10f),
                        gothicWine.copy(alpha = 0.92f),
                        gothicSurfaceRaised,
                        gothicBlack
                    )
                )
            )
            .border(
                width = if (cardFocused) 2.dp else 1.dp,
                color = if (cardFocused) gothicGlow else gothicBorder.copy(alpha = 0.80f),
                shape = RoundedCornerShape(28.dp)
            )
            .padding(if (compactPhone) 14.dp else 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // onFocusChanged must come before focusable to observe that focus target. Keeping
        // "Eliminar" outside this column means focusing it does not enlarge the card, and tapping
        // it never triggers onClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { cardFocused = it.isFocused }
                .focusable()
                .clickable { onClick() },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(if (compactPhone) 70.dp else 86.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(gothicViolet, gothicBlood, gothicBlack)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text("N+", color = Color.White, fontSize = if (compactPhone) 25.sp else 30.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(14.dp))
            // Two lines with an ellipsis keep long profile numbers from stretching the fixed-width
            // card.
            Text(
                "Perfil $profileNumber",
                color = Color.White,
                fontSize = if (compactPhone) 16.sp else 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = if (compactPhone) 19.sp else 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "Cuenta guardada",
                color = gothicSilver,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "Portal configurado",
                color = gothicSilver,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(14.dp))
        // This control is a separate click target from the card, and it only raises the dialog
        // flag.
        Text(
            "Eliminar",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { showDeleteDialog = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(0xFFFF7777),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // onDelete is called before the dialog closes. Dismissing the dialog or pressing Cancel only
    // clears the flag, so nothing is deleted.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    onDelete()
                    showDeleteDialog = false
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Borrar cuenta") },
            text = { Text("Se eliminará el acceso guardado de esta cuenta.") }
        )
    }
}
