/*
 * Renders a fixed-size rounded feedback card for empty and loading states. The two public
 * composables only pick default Spanish texts and a loading flag, then delegate to the private
 * FeedbackPanel, which owns all layout and styling. The flag drives three choices in the panel:
 * the top element, the card height and the gap below that element.
 */
package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lantevik.app.ui.theme.gothicDisplayFont

/**
 * Shows the non-loading variant, with a static glyph instead of a spinner; callers may override
 * either text.
 */
@Composable
fun EmptyContentPro(
    title: String = "No se encontró contenido",
    subtitle: String = "Probá otra búsqueda o cambiá de categoría."
) {
    FeedbackPanel(
        title = title,
        subtitle = subtitle,
        loading = false
    )
}

/**
 * Shows the loading variant, with an indeterminate progress indicator; callers may override either
 * text.
 */
@Composable
fun LoadingContentPro(
    title: String = "Cargando contenido",
    subtitle: String = "Preparando experiencia premium..."
) {
    FeedbackPanel(
        title = title,
        subtitle = subtitle,
        loading = true
    )
}

/**
 * Draws the card that both public variants share; the loading flag is its only layout switch.
 */
@Composable
private fun FeedbackPanel(
    title: String,
    subtitle: String,
    loading: Boolean
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (loading) 240.dp else 220.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(gothicSurfaceRaised)
            .border(1.5.dp, gothicBorder, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The outer Box centres this whole column in the card, while Arrangement.Top keeps its
        // children stacked tightly at the top of the column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(42.dp),
                    color = gothicGlow,
                    strokeWidth = 4.dp
                )
            } else {
                Text(
                    text = "\u2720",
                    color = gothicGlow,
                    fontSize = 42.sp
                )
            }
            // The loading variant gets 16 dp here and the empty variant gets 10 dp.
            Spacer(Modifier.height(if (loading) 16.dp else 10.dp))
            Text(
                text = title,
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = gothicDisplayFont,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = subtitle,
                color = gothicSilver,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                maxLines = 3
            )
        }
    }
}
