package com.lantevik.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    initialUser: String,
    initialPass: String,
    initialPortal: String,
    loading: Boolean,
    error: String,
    onBackToProfiles: (() -> Unit)? = null,
    onConnect: (String, String, String) -> Unit
) {
    // These are remembered without keys, so later changes to the initial values are ignored once
    // shown. Plain remember also loses edits when the activity is recreated.
    val userState = remember { mutableStateOf(initialUser) }
    val passState = remember { mutableStateOf(initialPass) }
    val portalState = remember { mutableStateOf(initialPortal) }
    val context = LocalContext.current
    val userFocusRequester = remember { FocusRequester() }

    // On TV, move focus to the user field once the screen is shown
    LaunchedEffect(Unit) {
        if (isAndroidTv(context)) {
            // The pause gives the first layout time to attach the requester to the field;
            // requesting focus on an unattached FocusRequester throws.
            delay(250)
            userFocusRequester.requestFocus()
        }
    }

    // Solid black is painted first so the translucent gradient stops blend over black rather than
    // the window.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gothicBlack)
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        // Luz de fondo violeta
                        gothicGlow.copy(alpha = .10f),
                        gothicViolet.copy(alpha = .78f),
                        gothicWine.copy(alpha = .40f),
                        gothicSurface,
                        gothicBlack
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The width is capped at 520dp so the form stays narrow on TV and tablets. fillMaxWidth
        // applies up to that cap, and padding is inside it.
        Column(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(26.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("TV NEO PLUS", color = gothicBone, fontSize = 44.sp, fontWeight = FontWeight.Black)
            Text("ACCESO TV NEO PLUS", color = gothicGlow, fontSize = 13.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(4.dp))
            Text("EL UNIVERSO EN TUS MANOS", color = gothicSilver, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(32.dp))

            NeoInput(userState.value, { userState.value = it }, "Usuario", modifier = Modifier.focusRequester(userFocusRequester))
            Spacer(Modifier.height(12.dp))
            NeoInput(passState.value, { passState.value = it }, "Contraseña", isPassword = true)
            Spacer(Modifier.height(12.dp))
            NeoInput(portalState.value, { portalState.value = it }, "Portal / URL")
            Spacer(Modifier.height(18.dp))

            // A blank error, including whitespace only, shows nothing and adds no gap.
            if (error.isNotBlank()) { Text(error, color = Color(0xFFFF5A5A), fontSize = 14.sp); Spacer(Modifier.height(12.dp)) }

            // Keyed on loading and onConnect so the lambda never holds a stale loading flag. Field
            // values are read at click time, so they need no key.
            val handleConnect = remember(loading, onConnect) {
                {
                    // Guard against starting a second connect while one is in flight.
                    if (!loading) onConnect(userState.value, passState.value, portalState.value)
                }
            }

            // The button is never disabled while loading. Repeat clicks are dropped by
            // handleConnect, so only one connect runs per load.
            Button(
                onClick = handleConnect,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gothicViolet),
                border = BorderStroke(1.5.dp, gothicGlow.copy(alpha = .80f))
            ) { if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White) else Text("ENTRAR", fontSize = 19.sp, fontWeight = FontWeight.Black) }

            Spacer(Modifier.height(14.dp))
            // The back link appears only when a callback is given; the null default hides it.
            if (onBackToProfiles != null) {
                Text(
                    "← Volver a perfiles",
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(onClick = onBackToProfiles)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = gothicSilver,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(6.dp))
            }
            Text(
                "Una experiencia. Todas tus pantallas.",
                color = gothicSilver,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * The caller's modifier comes first and fillMaxWidth is always added. The password mask changes
 * only the display; onValueChange gets the plain text.
 */
@Composable
fun NeoInput(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false, modifier: Modifier = Modifier) { OutlinedTextField(value, onValueChange, modifier = modifier.fillMaxWidth(), singleLine = true, label = { Text(label, color = gothicSilver) }, visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None, shape = RoundedCornerShape(16.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = gothicBone, unfocusedTextColor = gothicBone, cursorColor = gothicGlow, focusedBorderColor = gothicGlow, unfocusedBorderColor = gothicBorder, focusedLabelColor = gothicGlow, unfocusedLabelColor = gothicSilver, focusedContainerColor = gothicSurfaceAlt, unfocusedContainerColor = gothicSurface)) }
