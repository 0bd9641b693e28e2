/*
 * Supplies fixed composable pieces for the live screen: the placeholder, leading icon and clear
 * icon slots of a channel search field, plus the label drawn inside a full screen card with 8 dp
 * vertical and 14 dp horizontal padding. Every piece is a lambda kept in a single object, so the
 * field and the card receive the same instances on every recomposition, and none of them holds
 * state of its own.
 */
package com.lantevik.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Initialized once on first access, and its vals are never reassigned afterwards.
 */
internal object ComposableSingletonsLiveScreen {
  // Placeholder of the channel search field
  val searchPlaceholder: @Composable () -> Unit = {
          Text(
            text = "Buscar canal...",
            color = gothicSilver,
          )
        }

  // Leading search icon of the channel search field
  val searchLeadingIcon: @Composable () -> Unit = {
          Text(
            text = "\u2315",
            color = gothicSilver,
            fontSize = 24.sp,
          )
        }

  // Clear icon of the channel search field
  val searchClearIcon: @Composable () -> Unit = {
          Text(
            text = "\u00d7",
            color = gothicBone,
            fontSize = 22.sp,
          )
        }

  // Content of the full screen card; the Boolean is the card's focus state
  val fullScreenCardContent: @Composable BoxScope.(Boolean) -> Unit = {
          Text(
            text = "\u26f6 Pantalla completa",
            modifier = Modifier.padding(vertical = 8.dp, horizontal = 14.dp),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
          )
        }
}
