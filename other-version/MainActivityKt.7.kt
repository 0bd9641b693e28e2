/*
 * Builds the sign-in and profile-picker screens and the styled text field they share, plus a
 * helper that makes one account the active one. LoginScreen keeps its own editable copies of
 * username, password and server and hands the current copies to onSubmit. AccountProfilesScreen
 * lays out one AccountProfileCard per account and then an AddAccountCard, and binds each card's
 * callbacks to its own account. Cards and inputs track their own focus to scale up, frame
 * themselves or recolor labels. onAccountSelected writes the chosen account's credentials into
 * shared state holders, records the choice through AccountStore and then calls loadXtream with
 * those credentials.
 */
package com.lantevik.app.otherversion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.*

@Composable
fun LoginScreen(
    username: String,
    password: String,
    server: String,
    busy: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSubmit: (String, String, String) -> Unit
) {
    // These locals shadow the parameters, and remember has no keys, so the incoming values only
    // seed the fields on first composition; later changes to the parameters are not picked up
    // while this screen stays composed.
    var username by remember { mutableStateOf(username) }
    var password by remember { mutableStateOf(password) }
    var server by remember { mutableStateOf(server) }
    // The 160dp side padding narrows the panel, and the 96dp top padding pushes it down from the
    // centered position.
    Box(Modifier.fillMaxSize().padding(top = 96.dp, start = 160.dp, end = 160.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(30.dp, RoundedCornerShape(28.dp), ambientColor = gothicGlow, spotColor = gothicGlow)
                .gothicPanel(RoundedCornerShape(28.dp), gothicSurface, gothicBorder.copy(alpha = 0.78f))
                .padding(42.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            BrandWord(totalSize = 54.sp, iconSize = 54.dp)
            Text("Unlock", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black)
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                NeoInput(username, { username = it }, "Username")
                // Passing password = true masks this field and gives it a reveal toggle inside
                // NeoInput.
                NeoInput(password, { password = it }, "Password", password = true)
            }
            Text("Advanced", color = gothicSilver, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Server is edited like the other two fields and travels with them as the third
            // argument of onSubmit.
            NeoInput(server, { server = it }, "Server")
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                // Submitting is ignored while a login is already in progress.
                NeoButton("Enter", true, modifier = Modifier.weight(1f)) { if (!busy) onSubmit(username, password, server) }
                // Back is not gated on busy, so it stays usable while a login runs.
                BackPill(onBack)
            }
            // The progress indicator is shown only while busy is true and is removed when busy
            // turns false.
            if (busy) NeoProgress()
            // A null error shows nothing, and a non-null message is drawn as bold text under the
            // buttons.
            error?.let { Text(text = it, color = gothicChrome, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
    }
}

/**
 * Shows the profiles in one horizontal row. Each card gets its list position, which picks the
 * avatar color, and its callbacks are closures over that card's account, so the caller learns
 * which account was chosen or removed.
 */
@Composable
fun AccountProfilesScreen(
    accounts: List<IptvAccount>,
    onSelect: (IptvAccount) -> Unit,
    onAdd: () -> Unit,
    onDelete: (IptvAccount) -> Unit
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Who's Watching", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            // The 360dp horizontal content padding adds empty space before the first card and
            // after the last one, so the row's ends can scroll in from the screen edges.
            LazyRow(contentPadding = PaddingValues(horizontal = 360.dp), horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                itemsIndexed(accounts) { index, account ->
                    AccountProfileCard(
                        account = account,
                        index = index,
                        onClick = { onSelect(account) },
                        onDelete = { onDelete(account) }
                    )
                }
                // The add card is a separate item after all accounts, so it is always last and
                // also appears when accounts is empty.
                item {
                    AddAccountCard(onAdd = onAdd)
                }
            }
        }
    }
}

/**
 * Draws one profile: a circular avatar that grows and shows a mark when focused, the username cut
 * to one line, and Use/Remove actions. The avatar and Use both call onClick, and only Remove calls
 * onDelete.
 */
@Composable
fun AccountProfileCard(
    account: IptvAccount,
    index: Int,
    selected: Boolean = false,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // The index wraps over five colors, so cards repeat colors every five positions; for example
    // index 7 gives 7 % 5 = 2, the third entry.
    val avatarColor = Color(
        listOf(0xFF7C3A12, 0xFF2A6B45, 0xFF5B4A7A, 0xFF7A3A4A, 0xFF3A5F7A)[index % 5]
    )
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.width(132.dp)
    ) {
        // onFocusChanged comes before clickable in the chain, so it sees the focus that clickable
        // takes; the 1.12 scale and the focus frame therefore follow keyboard or remote focus on
        // the avatar.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .onFocusChanged { focused = it.isFocused }
                .scale(if (focused) 1.12f else 1f)
                .neoFocusFrame(CircleShape, focused, clip = false)
                .size(112.dp)
                .gothicPanel(CircleShape, avatarColor.copy(alpha = 0.96f), gothicBorder)
                .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.10f), Color.Transparent)))
                .clickable(onClick = onClick)
        ) {
            // The mark is drawn only while the avatar is focused, so an unfocused avatar is a
            // plain colored circle.
            if (focused) BonePrometheanMark(size = 38.dp)
        }
        // Long usernames are cut with an ellipsis to fit the 132dp column width.
        Text(
            text = account.username,
            color = gothicSilver,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Use",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .gothicPanel(RoundedCornerShape(10.dp), gothicSurfaceRaised, gothicBorder)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            )
            // Remove has no confirmation step here; a click goes straight to onDelete.
            Text(
                text = "Remove",
                color = Color(0xFFFFB2B2),
                fontSize = 11.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .gothicPanel(RoundedCornerShape(10.dp), gothicSurfaceRaised, gothicBorder)
                    .clickable(onClick = onDelete)
                    .padding(horizontal = 10.dp, vertical = 5.dp)
            )
        }
    }
}

/**
 * Uses the same focus, scale and frame chain as the profile avatar, but on the raised surface
 * color, and shows the mark at all times rather than only when focused.
 */
@Composable
fun AddAccountCard(selected: Boolean = false, onAdd: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .scale(if (focused) 1.12f else 1f)
            .neoFocusFrame(CircleShape, focused, clip = false)
            .size(112.dp)
            .gothicPanel(CircleShape, gothicSurfaceRaised, gothicBorder.copy(alpha = 0.88f))
            .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.08f), Color.Transparent)))
            .clickable(onClick = onAdd)
    ) {
        // The 50dp mark at full alpha is the only content of this circle.
        BonePrometheanMark(size = 50.dp, alpha = 1f)
    }
}

/**
 * A single-line outlined text field with fixed colors and an 82dp height. The caller's modifier
 * comes first, and fillMaxWidth, the height and focus tracking are added after it, so the caller
 * cannot override those three.
 */
@Composable
fun NeoInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Focus is tracked here only to switch the label color between bone and silver.
    var focused by remember { mutableStateOf(false) }
    // Reveal state is remembered per field, so each password field starts masked and toggles on
    // its own.
    var revealed by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = if (focused) gothicBone else gothicSilver) },
        trailingIcon = {
            // Reveal toggle is only shown for password fields.
            if (password) {
                // The glyph reflects the current state, and tapping it flips revealed, which
                // switches the transformation below between masked and plain.
                Text(
                    text = if (revealed) "◉" else "⊘",
                    color = Color.White,
                    fontSize = 22.sp,
                    modifier = Modifier.padding(end = 12.dp).clickable { revealed = !revealed }
                )
            }
        },
        singleLine = true,
        visualTransformation = if (password && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = gothicBlood.copy(alpha = 0.96f),
            unfocusedContainerColor = gothicSurfaceRaised,
            cursorColor = gothicGlow,
            focusedBorderColor = gothicGlow,
            unfocusedBorderColor = gothicBorder.copy(alpha = 0.92f),
            focusedLabelColor = gothicBone,
            unfocusedLabelColor = gothicSilver
        ),
        textStyle = TextStyle(color = Color.White, fontWeight = FontWeight.Bold, fontSize = 21.sp),
        modifier = modifier
            .fillMaxWidth()
            .height(82.dp)
            .onFocusChanged { focused = it.isFocused }
    )
}

// onAccountSelected belongs to this other version (nothing calls it).
private fun onAccountSelected(
    context: Context,
    selectedAccount: MutableState<IptvAccount?>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    loadGeneration: AtomicLong,
    liveCategories: MutableState<List<LiveCategory>>,
    liveChannels: MutableState<List<LiveChannel>>,
    vodCategories: MutableState<List<VodCategory>>,
    vodItems: MutableState<List<VodItem>>,
    seriesCategories: MutableState<List<SeriesCategory>>,
    seriesItems: MutableState<List<SeriesItem>>,
    liveLoading: MutableState<Boolean>,
    vodLoading: MutableState<Boolean>,
    seriesLoading: MutableState<Boolean>,
    liveError: MutableState<Boolean>,
    vodError: MutableState<Boolean>,
    seriesError: MutableState<Boolean>,
    favoriteItems: MutableState<Set<String>>,
    account: IptvAccount
) {
    // The selected account and the portal, user and pass holders are all set before the load
    // starts, so state read during loadXtream already matches this account.
    selectedAccount.value = account
    portalState.value = account.portal
    userState.value = account.user
    passState.value = account.pass
    // The selection is stored by account id through AccountStore before the catalog load is
    // started.
    AccountStore.selectAccount(context, account.id)
    // The account's own user, pass and portal are passed directly as the last three arguments,
    // alongside the holders that were just set from those same fields.
    loadXtream(
        loadGeneration,
        liveCategories,
        liveChannels,
        vodCategories,
        context,
        vodItems,
        seriesCategories,
        selectedAccount,
        portalState,
        userState,
        passState,
        seriesItems,
        liveLoading,
        vodLoading,
        seriesLoading,
        liveError,
        vodError,
        seriesError,
        favoriteItems,
        account.user,
        account.pass,
        account.portal
    )
}

