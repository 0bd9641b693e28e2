/*
 * Draws the app's two navigation bars: a vertical side rail of icon buttons with a logout action,
 * and a horizontal bottom bar of text buttons. Each bar reads the screen size from
 * LocalConfiguration and picks a compact or regular set of sizes. Neither bar stores a selection:
 * the caller passes the current Section, each button compares it to its own section to decide
 * `selected`, and a click only reports the chosen section back through onSectionChange. Rail
 * buttons get their focus and selection look from TvNeoFocusableCard, while bottom buttons track
 * their own focus to drive a scale animation and border.
 */
package com.lantevik.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SideRail(section: Section, onSectionChange: (Section) -> Unit, onLogout: () -> Unit) {
    // Compact mode applies to screens shorter than 520dp, such as a 480dp-tall landscape phone;
    // every size below then takes its smaller branch, so the column of seven buttons takes less
    // height.
    val compact = LocalConfiguration.current.screenHeightDp < 520
    Column(
        modifier = Modifier.width(if (compact) 68.dp else 90.dp).fillMaxHeight()
            .background(Brush.verticalGradient(listOf(gothicSurfaceRaised, gothicBlack))),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(if (compact) 6.dp else 14.dp))
        Image(
            painter = painterResource(R.drawable.ic_launcher_brand_text),
            contentDescription = "TV NEO PLUS",
            modifier = Modifier.size(if (compact) 30.dp else 42.dp),
            contentScale = ContentScale.Fit,
        )
        // A 1dp-high divider that fades from transparent to the glow color at 65% opacity and back
        // to transparent.
        Box(Modifier.padding(vertical = if (compact) 5.dp else 12.dp).width(if (compact) 28.dp else 38.dp).height(1.dp).background(Brush.horizontalGradient(listOf(Color.Transparent, gothicGlow.copy(alpha = 0.65f), Color.Transparent))))
        RailButton(R.drawable.ic_gothic_home, "Inicio", section == Section.HOME, compact) { onSectionChange(Section.HOME) }
        RailButton(R.drawable.ic_gothic_live, "TV en vivo", section == Section.LIVE, compact) { onSectionChange(Section.LIVE) }
        RailButton(R.drawable.ic_gothic_movies, "Películas", section == Section.MOVIES, compact) { onSectionChange(Section.MOVIES) }
        RailButton(R.drawable.ic_gothic_series, "Series", section == Section.SERIES, compact) { onSectionChange(Section.SERIES) }
        RailButton(R.drawable.ic_gothic_favorite, "Mi lista", section == Section.FAVORITES, compact) { onSectionChange(Section.FAVORITES) }
        RailButton(R.drawable.ic_gothic_settings, "Ajustes", section == Section.SETTINGS, compact) { onSectionChange(Section.SETTINGS) }
        // Pushes the logout button to the bottom of the rail.
        Spacer(Modifier.weight(1f))
        // Logout is never drawn as selected and calls onLogout instead of onSectionChange.
        RailButton(R.drawable.ic_gothic_logout, "Cerrar sesión", false, compact) { onLogout() }
        Spacer(Modifier.height(if (compact) 4.dp else 14.dp))
    }
}

@Composable
fun RailButton(
    iconRes: Int,
    label: String,
    selected: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Selection styling is passed to the card, and the icon tint inside repeats the same
    // `selected` check; the content lambda ignores its parameter.
    TvNeoFocusableCard(
        modifier = Modifier.padding(bottom = if (compact) 4.dp else 14.dp).width(if (compact) 46.dp else 64.dp),
        selected = selected,
        radius = if (compact) 10 else 12,
        onClick = onClick,
    ) { _ ->
        Box(Modifier.padding(if (compact) 7.dp else 14.dp), contentAlignment = Alignment.Center) {
            // The label is used as the icon's content description, since the rail button shows no
            // visible text.
            Icon(painterResource(iconRes), label, modifier = Modifier.size(if (compact) 22.dp else 28.dp), tint = if (selected) gothicGlow else gothicSilver)
        }
    }
}

@Composable
fun BottomBar(section: Section, onSectionChange: (Section) -> Unit) {
    // Compact mode needs both conditions: a 400x800dp portrait screen qualifies, but a 600x500dp
    // landscape screen does not, even though it is narrower than 700dp.
    val compact = LocalConfiguration.current.let { it.screenWidthDp < 700 && it.screenHeightDp > it.screenWidthDp }
    Row(
        Modifier
            .fillMaxWidth()
            .height(if (compact) 56.dp else 70.dp)
            .background(Brush.verticalGradient(listOf(gothicSurfaceRaised.copy(alpha = 0.98f), gothicBlack)))
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 6.dp else 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BottomButton("Inicio", section == Section.HOME, compact) { onSectionChange(Section.HOME) }
        // Compact mode swaps in shorter labels ("TV", "Pelis", "Lista") for the narrow layout;
        // this bar has no settings or logout entries.
        BottomButton(if (compact) "TV" else "LIVE", section == Section.LIVE, compact) { onSectionChange(Section.LIVE) }
        BottomButton(if (compact) "Pelis" else "Películas", section == Section.MOVIES, compact) { onSectionChange(Section.MOVIES) }
        BottomButton("Series", section == Section.SERIES, compact) { onSectionChange(Section.SERIES) }
        BottomButton(if (compact) "Lista" else "Mi Lista", section == Section.FAVORITES, compact) { onSectionChange(Section.FAVORITES) }
    }
}

@Composable
fun BottomButton(
    text: String,
    selected: Boolean,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // Focus is held locally and updated by onFocusChanged, and it drives both the scale and the
    // border below.
    var focused by remember { mutableStateOf(false) }
    // A focused button grows by 3.5% over 160ms and shrinks back when it loses focus.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.035f else 1f,
        animationSpec = tween(durationMillis = 160, easing = FastOutSlowInEasing),
        label = "bottomButtonScale",
    )
    // Modifier order matters. Clip comes before background so the fill is rounded. For the border,
    // selection wins over focus: selected shows the glow color, focused-only shows blue, and
    // either state thickens it to 1.6dp. onFocusChanged sits before clickable, the one focus
    // target, so it sees that target's focus. Padding comes last, so it lies inside the clickable
    // and focused area.
    Box(
        Modifier
            .graphicsLayer {
                // Scaling in graphicsLayer changes only how the button is drawn, not its measured
                // size, so neighbouring buttons keep their positions.
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(if (compact) 14.dp else 16.dp))
            .background(if (selected) gothicViolet.copy(alpha = 0.90f) else gothicSurfaceRaised)
            .border(if (focused || selected) 1.6.dp else 1.dp, if (selected) gothicGlow else if (focused) universeBlue else gothicBorder, RoundedCornerShape(if (compact) 14.dp else 16.dp))
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels stay on one line and end in an ellipsis instead of wrapping inside the
        // fixed-height bar.
        Text(
            text,
            color = Color.White,
            fontWeight = FontWeight.Black,
            fontSize = if (compact) 13.sp else 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
