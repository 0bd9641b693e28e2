/*
 * Builds three Compose controls for a catalog screen: a one-line search field, a category chip and
 * a square channel logo tile. SearchBox and CategoryChip each read the current screen
 * configuration, sort it into portrait phone, landscape phone or neither, and pick radii,
 * paddings, heights and font sizes from that. Focus is the only state kept, and only inside
 * SearchBox, where it switches background and border. ChannelLogo loads an image when its URL
 * looks usable and otherwise draws initials taken from the channel name.
 */
package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun SearchBox(value: String, onChange: (String) -> Unit, compact: Boolean = false) {
    val configuration = LocalConfiguration.current
    // Portrait phone means under 700dp wide and taller than wide, e.g. 411x891 qualifies while an
    // 800x1280 tablet does not.
    val isPortraitPhone = configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
    // Landscape phone means under 500dp tall and wider than tall, e.g. 891x411; it can never be
    // true together with isPortraitPhone, since each needs the opposite orientation.
    val isLandscapePhone = configuration.screenHeightDp < 500 && configuration.screenWidthDp > configuration.screenHeightDp
    // Set by onFocusChanged in the modifier chain and read by the background and border steps
    // after it.
    var focused by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Branch order matters: a landscape phone always gets 12dp even when compact is false, and
    // compact only shrinks the radius when the screen is not a portrait phone.
    val radius = when {
        isLandscapePhone -> 12.dp
        compact && !isPortraitPhone -> 14.dp
        else -> 18.dp
    }

    val keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search)

    // The Search key only hides the keyboard; the query has already reached the caller through
    // onChange on every keystroke.
    val keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() })

    val textStyle = LocalTextStyle.current.copy(
        color = Color.White,
        fontSize = when {
            isLandscapePhone -> 13.sp
            isPortraitPhone -> 16.sp
            else -> 15.sp
        },
        fontWeight = FontWeight.SemiBold
    )

    // Example: compact on a landscape phone caps width at 360dp and height at 34dp, while a
    // non-compact landscape phone falls to the last branch, full width and 46dp.
    val boxModifier = when {
        isLandscapePhone && compact -> Modifier.widthIn(max = 360.dp).height(34.dp)
        compact && !isPortraitPhone -> Modifier.widthIn(max = 420.dp).height(40.dp)
        else -> Modifier.fillMaxWidth().height(if (isPortraitPhone) 52.dp else 46.dp)
    }

    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = boxModifier
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(radius))
            .background(if (focused) gothicSurfaceRaised else gothicBlack)
            .border(width = if (focused) 2.dp else 1.dp, color = if (focused) universeBlue else gothicBorder, shape = RoundedCornerShape(radius))
            .padding(horizontal = if (isLandscapePhone) 12.dp else if (compact && !isPortraitPhone) 14.dp else 18.dp),
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(universeBlue),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterStart
            ) {
                // A whitespace-only value also counts as blank, so the placeholder shows over
                // spaces the user typed.
                if (value.isBlank()) {
                    Text(
                        text = "Buscar...",
                        color = gothicSilver.copy(alpha = .72f),
                        fontSize = when {
                            isLandscapePhone -> 13.sp
                            isPortraitPhone -> 16.sp
                            else -> 14.sp
                        },
                        fontWeight = FontWeight.Medium
                    )
                }
                // Drawn after the placeholder so the cursor and typed text stay on top;
                // BasicTextField needs this called once for the field to appear.
                innerTextField()
            }
        }
    )
}

@Composable
fun CategoryChip(text: String, selected: Boolean, onClick: () -> Unit) {
    val configuration = LocalConfiguration.current
    val isPortraitPhone = configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
    val isLandscapePhone = configuration.screenHeightDp < 500 && configuration.screenWidthDp > configuration.screenHeightDp

    // The end padding, corner radius and text paddings follow the same three screen cases as
    // SearchBox, with landscape phone checked first.
    TvNeoFocusableCard(
        modifier = Modifier.padding(end = when { isLandscapePhone -> 6.dp; isPortraitPhone -> 7.dp; else -> 9.dp }),
        selected = selected,
        radius = when { isLandscapePhone -> 15; isPortraitPhone -> 17; else -> 22 },
        onClick = onClick
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = when { isLandscapePhone -> 12.dp; isPortraitPhone -> 14.dp; else -> 18.dp }, vertical = when { isLandscapePhone -> 6.dp; isPortraitPhone -> 8.dp; else -> 11.dp }),
            color = Color.White,
            fontSize = when { isLandscapePhone -> 12.sp; isPortraitPhone -> 12.sp; else -> 13.sp },
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
fun ChannelLogo(url: String, name: String, size: Int) {
    // Worked example: "HBO-Max_HD" becomes "HBO Max HD", splits into three words, keeps two and
    // yields "HM"; a name such as "#*" leaves no words and yields "TV".
    val initials = name.replace("#", "").replace("*", "").replace("-", " ").replace("_", " ")
        .split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.first().toString().uppercase(Locale.ROOT) }.ifBlank { "TV" }

    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.verticalGradient(listOf(Color(0xff3a3a3a), Color(0xff1a1a1a))))
            .border(1.dp, gothicBorder.copy(alpha = .72f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        if (url.isNotBlank() && url.startsWith("http", ignoreCase = true) && !url.contains("null", ignoreCase = true)) {
            AsyncImage(
                model = url,
                contentDescription = name,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(4.dp)
            )
        } else {
            // initials is two characters or "TV", unless a letter uppercases to two (such as "ß");
            // take(3) caps that case.
            Text(
                text = initials.take(3),
                color = Color.White,
                fontWeight = FontWeight.Black,
                fontSize = 12.sp
            )
        }
    }
}
