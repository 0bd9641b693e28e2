/*
 * Shows live TV: a category chip row, a search field and a channel list, plus a preview panel for
 * the selected channel, placed beside the list or above it depending on the screen. The channel
 * list is filtered in two remembered steps, first by category and then by search text. Selecting a
 * channel builds a preview ExoPlayer for that channel and registers it with LivePlayerHandoff; a
 * manifest probe and a guide fetch then start alongside it. Three flags decide when the status
 * badge stops showing the connecting text: a rendered frame, a ready player and the probe result.
 * The full-screen card tells the handoff to expect the same player and starts PlayerActivity with
 * the channel's url list.
 */
package com.lantevik.app

import android.content.Intent
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lantevik.app.ui.theme.gothicDisplayFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LiveProScreen(
    portal: String,
    user: String,
    pass: String,
    categories: List<LiveCategory>,
    items: List<LiveChannel>,
    favorites: Set<String>,
    onToggleFavorite: (String) -> Unit,
    onExit: () -> Unit
) {
    // "ALL" stands for no category filter, as in MoviesScreen.
    var selectedCategory by remember { mutableStateOf("ALL") }
    // The search text lives only in this composable, so leaving the screen clears it.
    var searchQuery by remember { mutableStateOf("") }
    // No channel is selected at first, so nothing streams until the user picks one.
    var selectedChannel by remember { mutableStateOf<LiveChannel?>(null) }

    // Keyed on items and the category only, so typing in the search field does not rerun the
    // category filter.
    val filteredByCategory = remember(items, selectedCategory) {
        if (selectedCategory == "ALL") items else items.filter { it.categoryId == selectedCategory }
    }
    // Each keystroke reruns only this filter, over the category result already held.
    val visibleChannels = remember(filteredByCategory, searchQuery) {
        filteredByCategory.filter { liveNameMatchesQuery(it.name, searchQuery) }
    }

    LaunchedEffect(categories) {
        // When a new category list no longer contains the chosen id, for example after an account
        // change, the filter goes back to all channels. Otherwise it would keep an id that no chip
        // shows.
        if (selectedCategory != "ALL" && categories.none { it.id == selectedCategory }) {
            selectedCategory = "ALL"
        }
    }

    // System back does the same as the "← Volver" text.
    BackHandler(onBack = onExit)

    val config = LocalConfiguration.current
    // The same thresholds as HomeScreen. A 1280 by 720 dp TV is neither compact portrait nor
    // compact landscape, so it gets the largest sizes.
    val isCompactPortrait = config.screenWidthDp < 700 && config.screenHeightDp > config.screenWidthDp
    val isCompactLandscape = config.screenHeightDp < 500 && config.screenWidthDp > config.screenHeightDp
    val compact = isCompactPortrait || isCompactLandscape

    // remember without keys keeps the same two lambda instances on every recomposition. They still
    // write the current state, because the delegated variables always refer to the same state
    // objects.
    val onSelectCategory = remember { { id: String -> selectedCategory = id } }
    val onSelectChannel = remember { { channel: LiveChannel -> selectedChannel = channel } }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(gothicBlack, gothicViolet.copy(alpha = 0.20f), gothicSurface, gothicBlack)
                )
            )
    ) {
        // Side by side on landscape screens wide enough for both panes; stacked on phones held upright.
        val sideBySide = maxWidth >= 600.dp && maxWidth > maxHeight

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 10.dp else 18.dp, vertical = if (isCompactLandscape) 6.dp else 12.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "← Volver",
                    color = Color.White,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier
                        .clickable { onExit() }
                        .padding(end = 16.dp)
                )
                Text(
                    text = "TV EN VIVO",
                    color = gothicBone,
                    fontSize = if (isCompactLandscape) 21.sp else if (isCompactPortrait) 25.sp else 30.sp,
                    fontFamily = gothicDisplayFont,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The count follows both the category filter and the search, not the full channel
                // list.
                Text(
                    text = "${visibleChannels.size} canales",
                    color = gothicSilver,
                    fontSize = if (compact) 11.sp else 13.sp,
                    maxLines = 1
                )
            }

            Spacer(Modifier.height(if (isCompactLandscape) 4.dp else 10.dp))

            LazyRow(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The "Todas" chip is always first and is not part of categories, so it shows even
                // when the category list is empty.
                item {
                    CategoryChip(
                        text = "Todas",
                        selected = selectedCategory == "ALL",
                        onClick = { selectedCategory = "ALL" }
                    )
                }
                val chipItem = LiveCategoryRowItem(categories, selectedCategory, onSelectCategory)
                // Chips are keyed by category id, so category ids must be unique in one list.
                items(
                    count = categories.size,
                    key = LiveCategoryRowKey({ it.id }, categories),
                    contentType = LiveCategoryRowContentType(LiveCategoryRowNullContentType, categories)
                ) { index -> chipItem.invoke(this, index) }
            }

            Spacer(Modifier.height(if (isCompactLandscape) 4.dp else 10.dp))

            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = ComposableSingletonsLiveScreen.searchPlaceholder,
                leadingIcon = ComposableSingletonsLiveScreen.searchLeadingIcon,
                trailingIcon = if (searchQuery.isEmpty()) null else {
                    { IconButton(onClick = { searchQuery = "" }) { ComposableSingletonsLiveScreen.searchClearIcon() } }
                },
                shape = RoundedCornerShape(if (compact) 14.dp else 18.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = gothicSurfaceRaised,
                    unfocusedContainerColor = gothicBlack,
                    focusedBorderColor = universeBlue,
                    unfocusedBorderColor = gothicBorder,
                    cursorColor = universeBlue
                )
            )

            Spacer(Modifier.height(if (isCompactLandscape) 5.dp else 12.dp))

            // Built on each composition from the current selection, favourites and compact flag,
            // so every row sees the latest values.
            val listItem = LiveListItem(visibleChannels, selectedChannel, favorites, onSelectChannel, onToggleFavorite, compact)
            // The list takes its modifier from outside, so the two layouts below can give it
            // different weights from the same code.
            val channelList: @Composable (Modifier) -> Unit = { listModifier ->
                if (visibleChannels.isEmpty()) {
                    Box(listModifier) {
                        // An empty result from the filters shows a message instead of a list.
                        EmptyContentPro("No hay canales para mostrar", "Probá otra categoría o buscá otro canal.")
                    }
                } else {
                    LazyColumn(modifier = listModifier) {
                        items(
                            count = visibleChannels.size,
                            key = LiveListKey({ it.id }, visibleChannels),
                            contentType = LiveListContentType(LiveListNullContentType, visibleChannels)
                        ) { index -> listItem.invoke(this, index) }
                    }
                }
            }

            // A local copy, because a delegated var cannot be smart-cast after the null check.
            val channel = selectedChannel
            if (sideBySide) {
                // The row takes all height left under the search field. Its 0.42 and 0.58 weights
                // split the width that remains after the spacer.
                Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    channelList(Modifier.weight(0.42f).fillMaxSize())
                    Spacer(Modifier.width(if (compact) 10.dp else 18.dp))
                    Column(modifier = Modifier.weight(0.58f).fillMaxSize()) {
                        if (channel != null) {
                            LivePreviewPanel(portal, user, pass, channel, compact)
                        } else {
                            Text(
                                text = "Elegí un canal para ver la vista previa",
                                color = gothicSilver,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            } else {
                if (channel != null) {
                    // Its own Column, so the preview's weight does not share the height with the list's.
                    Column(modifier = Modifier.fillMaxWidth()) {
                        LivePreviewPanel(portal, user, pass, channel, compact)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The list gets weight 1, so it fills whatever height the preview and spacer
                // leave.
                channelList(Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}

@Composable
private fun ColumnScope.LivePreviewPanel(portal: String, user: String, pass: String, channel: LiveChannel, compact: Boolean) {
    val context = LocalContext.current
    // When the context is not a ComponentActivity, activity is null and no lifecycle observer is
    // added, so stop and start do not pause the preview.
    val activity = context as? ComponentActivity
    // first() requires buildLiveUrls to return at least one url. The preview always starts from
    // the first candidate.
    val previewUrl = remember(channel, portal, user, pass) { buildLiveUrls(portal, user, pass, channel.id).first() }
    // Keyed on channel, so each new channel gets a new player, and the state flags below also
    // start over for it.
    val previewPlayer = remember(channel) { ExoPlayer.Builder(context).build() }
    val previewRenderedFrame = remember(channel) { mutableStateOf(false) }
    val previewManifestChecked = remember(channel) { mutableStateOf(false) }
    val previewManifestStatus = remember(channel) { mutableStateOf(PreviewSignalStatus.UNKNOWN) }
    val previewActiveUrl = remember(channel) { mutableStateOf(previewUrl) }
    // Starts true, so a new channel shows the connecting text until the checks below clear it.
    val previewConnecting = remember(channel) { mutableStateOf(true) }
    // Filled by the AndroidView factory, which runs before the effect below binds the player.
    val previewView = remember { mutableStateOf<PlayerView?>(null) }

    // The order matters: the player is registered and bound to the view, then the listener is
    // added before the media item is set and prepared, so it sees every event from the start.
    DisposableEffect(channel) {
        LivePlayerHandoff.register(channel.id, previewPlayer)
        // previewView is remembered without a key, so the same PlayerView is rebound to each new
        // channel's player.
        previewView.value?.let { LivePlayerHandoff.bindPreview(it, previewPlayer) }
        val playerListener = MiniPlayerPanelPlayerListener(
            previewUrl,
            previewPlayer,
            previewRenderedFrame,
            previewManifestChecked,
            previewManifestStatus,
            previewActiveUrl,
            previewConnecting
        )
        previewPlayer.addListener(playerListener)
        // The first item uses previewActiveUrl, which starts equal to previewUrl; the listener
        // receives that state and can change it later.
        previewPlayer.setMediaItem(MediaItem.fromUri(previewActiveUrl.value))
        previewPlayer.prepare()
        previewPlayer.playWhenReady = true
        // The preview pauses while the activity is stopped, unless full screen holds the player.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (!LivePlayerHandoff.isFullscreen(previewPlayer)) {
                // When the handoff reports full screen, lifecycle events are ignored, so the
                // full-screen player keeps playing while this activity is stopped.
                if (event == Lifecycle.Event.ON_STOP) previewPlayer.playWhenReady = false
                if (event == Lifecycle.Event.ON_START) previewPlayer.playWhenReady = true
            }
        }
        activity?.lifecycle?.addObserver(lifecycleObserver)
        // MiniPlayerPanelOnDispose is itself the DisposableEffectResult, so it is the block's result.
        MiniPlayerPanelOnDispose(activity, lifecycleObserver, previewPlayer, playerListener)
    }

    // Keyed on channel, so switching channels cancels a probe still running and starts one for the
    // new url.
    LaunchedEffect(channel) {
        val status = probeLivePreviewManifest(previewUrl)
        previewManifestStatus.value = status
        previewManifestChecked.value = true
        // The same rule as the listener, for when the probe is the last of the three to finish.
        if (previewRenderedFrame.value && previewPlayer.playbackState == Player.STATE_READY &&
            (status == PreviewSignalStatus.LIVE || previewActiveUrl.value != previewUrl)
        ) {
            // A frame must have rendered and the player must be ready. In addition, either the
            // probe must report live, or the active url must differ from previewUrl, which means
            // playback has already moved to another url.
            previewConnecting.value = false
        }
    }

    // null means still loading. The key resets the guide to loading for each channel before the
    // fetch below completes.
    var guide by remember(channel) { mutableStateOf<List<EpgItem>?>(null) }
    LaunchedEffect(channel) {
        // The fetch runs on the IO dispatcher, and its result is assigned back on the
        // composition's dispatcher.
        guide = withContext(Dispatchers.IO) { GuidePanelFreshEpg(portal, user, pass, channel).invoke(this) }
    }

    val statusText = when {
        // WAITING is checked first, so once the probe reports it, the badge shows waiting even if
        // the player has already cleared the connecting flag. A LIVE probe shows the live text
        // before any frame has rendered.
        previewManifestChecked.value && previewManifestStatus.value == PreviewSignalStatus.WAITING -> "Esperando señal"
        !previewConnecting.value || previewManifestStatus.value == PreviewSignalStatus.LIVE -> "EN VIVO"
        else -> "Conectando…"
    }

    Box(
        // Takes the height left after the texts below it, keeping 16:9 within the available width.
        modifier = Modifier
            .weight(1f, fill = false)
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(if (compact) 12.dp else 16.dp))
            .background(Color.Black)
    ) {
        // The factory runs once per view instance. If the layout lacks miniPlayerView, previewView
        // stays null and no player is ever bound.
        AndroidView(
            factory = { ctx ->
                val root = LayoutInflater.from(ctx).inflate(R.layout.mini_player_view, null, false)
                root.findViewById<PlayerView>(R.id.miniPlayerView)?.let {
                    it.useController = false
                    previewView.value = it
                }
                root
            },
            modifier = Modifier.fillMaxSize()
        )
        // The badge colour is chosen by comparing the text with "EN VIVO", so changing that string
        // in one place alone would change the colour.
        Text(
            text = statusText,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(if (statusText == "EN VIVO") gothicCrimson else gothicSurfaceRaised.copy(alpha = 0.85f))
                .padding(horizontal = 8.dp, vertical = 3.dp)
        )
    }

    Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
    // The name sits under the video, so in stacked layouts it stays visible however tall the
    // preview box is.
    Text(
        text = channel.name,
        color = gothicBone,
        fontSize = if (compact) 16.sp else 20.sp,
        fontFamily = gothicDisplayFont,
        fontWeight = FontWeight.Black,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )

    // A local copy lets the when branches smart-cast the guide to a non-null list.
    val epg = guide
    when {
        epg == null -> GuideLine("Cargando guía…")
        epg.isEmpty() -> GuideLine("Sin guía disponible")
        else -> {
            // The first entry is labelled as the current programme and the second as the next.
            // Entries with blank titles are skipped, so a guide with only blank titles shows no
            // lines.
            epg.getOrNull(0)?.takeIf { it.title.isNotBlank() }?.let { GuideLine(guideText("AHORA", it)) }
            epg.getOrNull(1)?.takeIf { it.title.isNotBlank() }?.let { GuideLine(guideText("DESPUÉS", it)) }
        }
    }

    Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
    // expectFullscreen runs before startActivity. If starting the activity throws,
    // cancelFullscreen undoes it, so the lifecycle observer goes back to pausing on stop.
    TvNeoFocusableCard(
        radius = 14,
        onClick = {
            LivePlayerHandoff.expectFullscreen(previewPlayer)
            val intent = Intent(context, PlayerActivity::class.java).apply {
                // The full player gets the whole candidate list, while the preview only tries the
                // first url.
                putStringArrayListExtra("urls", buildLiveUrls(portal, user, pass, channel.id))
                putExtra("name", channel.name)
                putExtra("content_type", "live")
                putExtra("channel_id", channel.id)
            }
            try {
                context.startActivity(intent)
            } catch (_: Exception) {
                LivePlayerHandoff.cancelFullscreen(previewPlayer)
            }
        },
        content = ComposableSingletonsLiveScreen.fullScreenCardContent
    )
}

// "20:00 - 21:00  Title"; the times come already formatted as HH:mm from fetchEpgNowNext.
private fun guideText(label: String, item: EpgItem): String {
    // Blank times are dropped before joining. A start of "20:00" with a blank end gives "AHORA
    // 20:00  Title"; when both are blank the result is "AHORA  Title".
    val times = listOf(item.start, item.end).filter { it.isNotBlank() }.joinToString(" - ")
    return if (times.isBlank()) "$label  ${item.title}" else "$label  $times  ${item.title}"
}

@Composable
private fun GuideLine(text: String) {
    Text(
        text = text,
        color = gothicSilver,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun LiveChannelCard(
    channel: LiveChannel,
    selected: Boolean,
    isFavorite: Boolean,
    onClick: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    val config = LocalConfiguration.current
    // The same compact rules as LiveProScreen, worked out again here, so the card gets its sizes
    // without a parameter.
    val isCompactPortrait = config.screenWidthDp < 700 && config.screenHeightDp > config.screenWidthDp
    val isCompactLandscape = config.screenHeightDp < 500 && config.screenWidthDp > config.screenHeightDp
    val compact = isCompactPortrait || isCompactLandscape

    // Heights step down from 72 to 62 to 54 dp as the screen gets more compact, and the logo sizes
    // follow the same order.
    TvNeoFocusableCard(
        modifier = Modifier.fillMaxWidth(),
        selected = selected,
        height = if (isCompactLandscape) 54 else if (isCompactPortrait) 62 else 72,
        radius = 14,
        onClick = onClick
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ChannelLogo(url = channel.logo, name = channel.name, size = if (isCompactLandscape) 38 else if (isCompactPortrait) 42 else 48)
            Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
            // The name takes weight 1, so it shrinks and ends in an ellipsis before the star is
            // pushed off the row.
            Text(
                text = channel.name,
                color = Color.White,
                fontSize = if (compact) 14.sp else 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = gothicDisplayFont,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // The star has its own clickable, which calls onToggleFavorite, separate from the
            // card's onClick.
            Text(
                text = if (isFavorite) "★" else "☆",
                color = if (isFavorite) gothicBrass else gothicSilver,
                fontSize = if (compact) 20.sp else 24.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onToggleFavorite)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}
