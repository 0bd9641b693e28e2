package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun isAccountProfileHovered(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAccountProfileHovered(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isAccountProfilePressed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAccountProfilePressed(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun accountProfileClickDismiss(
    function: () -> Unit,
    state: MutableState<Boolean>
) {
    // The pressed flag is cleared before the callback runs, so it is already reset if the callback
    // throws or changes the screen.
    setAccountProfilePressed(state, false)
    function.invoke()
}

@Composable
fun AddAccountCard(compactPhone: Boolean=false, onClick: () -> Unit) {
    // This one flag drives the scale, gradient alpha and border together.
    val isFocused = remember { mutableStateOf(false) }

    // Modifier order matters here: clip precedes background so the gradient gets rounded corners,
    // onFocusChanged precedes focusable so it sees that node's focus, and padding comes last so it
    // only insets the content.
    Column(
        modifier = Modifier
            .width(if (compactPhone) 160.dp else 190.dp)
            .height(if (compactPhone) 218.dp else 230.dp)
            .graphicsLayer {
                // Scaling in the graphics layer changes only how the card is drawn, not its layout
                // size, so neighbours do not move. For example, 190 by 230 dp draws at about 201
                // by 244 dp when focused.
                scaleX = if (isFocused.value) 1.06f else 1f
                scaleY = if (isFocused.value) 1.06f else 1f
            }
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        gothicViolet.copy(alpha = if (isFocused.value) 0.72f else 0.42f),
                        gothicSurfaceRaised,
                        gothicBlack
                    )
                )
            )
            .border(
                width = if (isFocused.value) 2.dp else 1.dp,
                color = if (isFocused.value) gothicGlow else gothicBorder.copy(alpha = 0.72f),
                shape = RoundedCornerShape(28.dp)
            )
            .onFocusChanged { isFocused.value = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(if (compactPhone) 14.dp else 18.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "+",
            color = Color.White,
            fontSize = if (compactPhone) 46.sp else 54.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            "Agregar cuenta",
            color = Color.White,
            fontSize = if (compactPhone) 14.sp else 16.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            "Portal + usuario",
            color = gothicSilver,
            fontSize = 12.sp
        )
    }
}
