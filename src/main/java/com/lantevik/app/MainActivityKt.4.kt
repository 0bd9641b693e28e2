package com.lantevik.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont

// Account profiles screen: a gothic backdrop, a header, a horizontal row of saved
// accounts followed by an "add account" card, and a closing note.
@Composable
fun AccountProfilesScreen(
    accounts: List<IptvAccount>,
    onSelectAccount: (IptvAccount) -> Unit,
    onAddAccount: () -> Unit,
    onDeleteAccount: (IptvAccount) -> Unit,
) {
    val configuration = LocalConfiguration.current
    // Phone portrait means narrower than 700dp and taller than wide. For example, 411x891
    // qualifies, while a 960x540 landscape screen does not.
    val isPhonePortrait =
        configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
    // Padding comes after the background, so the gradient fills the whole screen and only the
    // content is inset by 24dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        gothicGlow.copy(alpha = 0.12f),
                        gothicViolet.copy(alpha = 0.82f),
                        gothicWine.copy(alpha = 0.46f),
                        gothicSurface,
                        gothicBlack,
                    ),
                ),
            )
            .padding(24.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(22.dp))
            Text(
                text = "TV NEO PLUS",
                color = gothicBone,
                fontSize = 38.sp,
                fontFamily = gothicDisplayFont,
                fontWeight = FontWeight.Black,
            )
            Text(
                text = "EL UNIVERSO EN TUS MANOS",
                color = gothicSilver,
                fontSize = 12.sp,
                fontFamily = gothicDisplayFont,
                fontWeight = FontWeight.Black,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Elegí tu perfil IPTV",
                color = gothicSilver,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(30.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (isPhonePortrait) 12.dp else 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keys follow each account's id, so an item's state stays with its account when
                // the list changes. The "account:" prefix keeps these keys from clashing with
                // "add_account". Duplicate ids would repeat a key, which LazyRow rejects.
                items(accounts, key = { "account:${it.id}" }) { account ->
                    AccountItem(
                        account,
                        accounts,
                        isPhonePortrait,
                        onSelectAccount,
                        onDeleteAccount,
                    )
                }
                // The add card always comes after the accounts, so it still shows when the list is
                // empty.
                item(key = "add_account") {
                    AddAccountCard(isPhonePortrait, onAddAccount)
                }
            }
            // The weighted spacer takes the leftover height, which pushes the closing note to the
            // bottom.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "Cada perfil guarda su portal, usuario y contraseña en este dispositivo.",
                color = gothicSilver,
                fontSize = 12.sp,
            )
        }
    }
}
