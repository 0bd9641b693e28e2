package com.lantevik.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.concurrent.atomic.AtomicLong

// Each loader keeps its result only while the load generation it started with is still current.
private fun loadLiveCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<LiveCategory> {
    // The predicate stays true only while cacheWriteLock still holds the generation this load
    // started with. A null payload gives an empty list rather than an error.
    val raw = fetchCatalogPayload(context, portal, user, "live_categories", "$baseUrl&action=get_live_categories", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    return safeParse { raw.parseLiveCategories() } ?: emptyList()
}

private fun loadLiveChannels(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<LiveChannel> {
    val raw = fetchCatalogPayload(context, portal, user, "live_streams", "$baseUrl&action=get_live_streams", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    // Channels are ordered by name here, so callers filtering this list keep that order.
    return safeParse { raw.parseLiveChannels() }?.sortedBy { it.name } ?: emptyList()
}

private fun loadVodCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<VodCategory> {
    val raw = fetchCatalogPayload(context, portal, user, "vod_categories", "$baseUrl&action=get_vod_categories", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    return safeParse { raw.parseVodCategories() } ?: emptyList()
}

private fun loadVodItems(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<VodItem> {
    val raw = fetchCatalogPayload(context, portal, user, "vod_streams", "$baseUrl&action=get_vod_streams", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    // Items whose normalized titles match are collapsed, so near-identical entries appear once. A
    // failed parse still ends as an empty list through the elvis.
    return safeParse { raw.parseVodItems() }.removeDuplicates { item -> normalizeTitle(item.name) } ?: emptyList()
}

private fun loadSeriesCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<SeriesCategory> {
    val raw = fetchCatalogPayload(context, portal, user, "series_categories", "$baseUrl&action=get_series_categories", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    return safeParse { raw.parseSeriesCategories() } ?: emptyList()
}

private fun loadSeriesItems(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    cacheWriteLock: AtomicLong,
    generation: Long
): List<SeriesItem> {
    val raw = fetchCatalogPayload(context, portal, user, "series", "$baseUrl&action=get_series", cacheWriteLock) { cacheWriteLock.get() == generation }
        ?: return emptyList()
    return safeParse { raw.parseSeriesItems() }.removeDuplicates { item -> normalizeTitle(item.name) } ?: emptyList()
}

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
    // State is set and the selection persisted before loading, so the new account is current when
    // loadXtream starts.
    selectedAccount.value = account
    portalState.value = account.portal
    userState.value = account.user
    passState.value = account.pass
    AccountStore.selectAccount(context, account.id)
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

private fun toggleFavorite(
    preferences: SharedPreferences,
    favorites: MutableState<Set<String>>,
    id: String
) {
    // A new set is built instead of mutating the current one, so the state sees a changed value
    // and the set handed to SharedPreferences is never altered afterwards.
    val next = favorites.value.let { current ->
        if (id in current) current - id else current + id
    }
    favorites.value = next
    // apply() writes in the background. The in-memory state above already reflects the toggle.
    preferences.edit().putStringSet("live_favorites", next).apply()
}

private fun clearAllData(
    context: Context,
    preferences: SharedPreferences,
    loadGeneration: AtomicLong,
    liveLoading: MutableState<Boolean>,
    vodLoading: MutableState<Boolean>,
    accounts: MutableState<List<IptvAccount>>,
    selectedAccount: MutableState<IptvAccount?>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    favoriteItems: MutableState<Set<String>>,
    loggedIn: MutableState<Boolean>,
    setupNeeded: MutableState<Boolean>,
    section: MutableState<Section>
) {
    // Loads are invalidated before any cache is cleared, so a fetch still running sees a stale
    // generation and drops its result instead of refilling a cache for an account being wiped.
    invalidateLoads(loadGeneration, liveLoading, vodLoading, "clear_saved_data")
    // Caches are cleared while the accounts list still holds each portal and user pair; emptying
    // the list first would lose the keys these caches are stored under.
    accounts.value.forEach { item ->
        CatalogDiskCache.clearAccount(context, item.portal, item.user)
        CatalogSnapshotCache.clearAccount(context, item.portal, item.user)
    }
    AccountStore.clearAll(context)
    // This clears every preference in the file, including the "live_favorites" set.
    preferences.edit().clear().apply()
    accounts.value = emptyList()
    selectedAccount.value = null
    portalState.value = ""
    userState.value = ""
    passState.value = ""
    favoriteItems.value = emptySet()
    loggedIn.value = false
    setupNeeded.value = true
    section.value = Section.HOME
}

@Composable
fun AppShell(
    section: Section,
    onSectionChange: (Section) -> Unit,
    portal: String,
    user: String,
    pass: String,
    liveCategories: List<LiveCategory>,
    liveChannels: List<LiveChannel>,
    vodCategories: List<VodCategory>,
    vodItems: List<VodItem>,
    seriesCategories: List<SeriesCategory>,
    seriesItems: List<SeriesItem>,
    liveFavorites: Set<String>,
    onToggleLiveFavorite: (String) -> Unit,
    onLogout: () -> Unit,
    onRefreshContent: () -> Unit,
    onClearSavedLogin: () -> Unit
) {
    // Recomputed only when the channels or favorite ids change. The result keeps liveChannels
    // order, and ids with no matching channel are dropped.
    val favoriteChannels = remember(liveChannels, liveFavorites) {
        liveChannels.filter { it.id in liveFavorites }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(GothicBlack),
    ) {
        // favoriteChannels receives the id set, while favoriteChannelsList receives the filtered
        // channel objects.
        appShellContent(
            section = section,
            portal = portal,
            user = user,
            pass = pass,
            liveCategories = liveCategories,
            liveChannels = liveChannels,
            favoriteChannels = liveFavorites,
            onToggleFavorite = onToggleLiveFavorite,
            favoriteChannelsList = favoriteChannels,
            onSectionChange = onSectionChange,
            onLogout = onLogout,
            vodCategories = vodCategories,
            vodItems = vodItems,
            seriesCategories = seriesCategories,
            seriesItems = seriesItems,
            onRefresh = onRefreshContent,
            onClearAccount = onClearSavedLogin
        )
    }
}
