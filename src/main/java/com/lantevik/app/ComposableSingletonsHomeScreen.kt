/*
 * Provides the fixed content of two home screen buttons as lambdas with a RowScope receiver, which
 * matches a button's content slot, and both render white text in black weight.
 */
package com.lantevik.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * The lambdas live in an object so each one is built once and shared across recompositions.
 */
internal object ComposableSingletonsHomeScreen {
  // Content of the "watch live" button
  val watchLiveButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "VER LIVE",
                color = Color.White,
                fontWeight = FontWeight.Black,
            )
        }

  // Content of the "explore series" outlined button
  val exploreSeriesButtonContent: @Composable RowScope.() -> Unit = {
            Text(
                text = "EXPLORAR SERIES",
                color = Color.White,
                fontWeight = FontWeight.Black,
            )
        }
}
