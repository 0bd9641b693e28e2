/*
 * Drives the main screen flow: a timed splash, then saved profiles or the login form, then the
 * catalog shell, all from Compose state held in LanteVikApp. A login runs loadXtream on a
 * background thread. It validates the account, shows any cached catalog at once, fetches six
 * catalog lists in parallel, merges them with the cache and writes a snapshot. An AtomicLong
 * generation counter ties this together: each load or invalidation increments it, and background
 * work publishes state or writes caches only while its captured id still equals the counter. UI
 * changes reach the main thread through postIfCurrentLoad.
 */
package com.lantevik.app

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lantevik.app.ui.theme.gothicDisplayFont
import com.lantevik.app.ui.theme.LanteVikTheme
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Applies the window style both in onCreate and each time the window regains focus, then shows
 * LauncherRouter as its only content.
 */
class MainActivity : ComponentActivity() {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyTvNeoBorderlessWindow(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTvNeoBorderlessWindow(this)
        // Runs before setContent, so the check happens before any UI is composed.
        DistributionGuard.enforcePreReleaseBoundary(this)
        setContent {
            LauncherRouter()
        }
    }
}

/**
 * Holds every piece of session state as a remembered MutableState and hands the state objects to
 * the plain helper functions below, which mutate them from callbacks posted to the main thread.
 * The function returns early for the splash and for the logged-out screens. Because of that, the
 * catalog callbacks further down are only created once a login has completed.
 */
@Composable
fun LanteVikApp() {
    var showSplash by remember { mutableStateOf(true) }

    // Keyed on Unit, so the 1800 ms timer runs once per entry into composition, and showSplash
    // never goes back to true afterwards.
    LaunchedEffect(Unit) {
        delay(1800)
        showSplash = false
    }

    if (showSplash) {
        TVNeoSplashScreen()
        return
    }

    val context = LocalContext.current
    TVNeoUpdateGate()
    // This file holds the live favorites, and clearAllData wipes the whole file, not just the
    // favorites.
    val sharedPreferences = context.getSharedPreferences("tvneo_login", Context.MODE_PRIVATE)
    // Seeded from AccountStore only on first composition. Later store changes must be copied back
    // into this state explicitly, as onDeleteAccount, onRefreshAll and publishCatalogBatch do.
    val accountsState = remember { mutableStateOf(AccountStore.getAccounts(context)) }
    var accounts by accountsState
    val selectedAccountState = remember { mutableStateOf(AccountStore.getSelectedAccount(context)) }
    var selectedAccount by selectedAccountState
    // Chooses between the profiles row and the login form. True shows the form even while accounts
    // exist: onAddAccount and failed logins set it, and onBackToProfiles clears it.
    val accountsEmptyState = remember { mutableStateOf(accounts.isEmpty()) }
    var accountsEmpty by accountsEmptyState
    // Starts false on every launch, so even a saved account goes through profile selection and a
    // fresh load.
    val isLoggedInState = remember { mutableStateOf(false) }
    var isLoggedIn by isLoggedInState
    // True only until the first catalog of a load is published or the load fails. The logged-out
    // branch uses it to keep the form and its spinner on screen.
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    // Stays true until the load thread's finally block runs. That includes the network refresh
    // that follows a warm-cache publish, so onRefresh can ignore taps during it.
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    // Shared load counter. loadXtream increments it to claim a new id and invalidateLoads
    // increments it to cancel. It is also the monitor that cache writes and invalidation
    // synchronize on.
    val loadGeneration = remember { AtomicLong(0L) }
    val errorState = remember { mutableStateOf("") }
    // Error text shown under the login form. It is cleared when a load starts or when the
    // add-account form opens.
    var error by errorState
    val currentSectionState = remember { mutableStateOf(Section.HOME) }
    var currentSection by currentSectionState

    // Credentials of the active account. Profile selection edits them, and a publishing login
    // replaces them with the trimmed values. onRefresh reloads with whatever they hold when
    // tapped.
    val selectedPortalState = remember { mutableStateOf(selectedAccount?.portal ?: "") }
    var selectedPortal by selectedPortalState
    val selectedUserState = remember { mutableStateOf(selectedAccount?.user ?: "") }
    var selectedUser by selectedUserState
    val selectedPassState = remember { mutableStateOf(selectedAccount?.pass ?: "") }
    var selectedPass by selectedPassState

    // The catalog lists start empty and only publishCatalogBatch replaces them, always as whole
    // lists. Logout and clearAllData leave them in memory.
    val liveCategoriesState = remember { mutableStateOf(emptyList<LiveCategory>()) }
    var liveCategories by liveCategoriesState
    val liveChannelsState = remember { mutableStateOf(emptyList<LiveChannel>()) }
    var liveChannels by liveChannelsState
    val vodCategoriesState = remember { mutableStateOf(emptyList<VodCategory>()) }
    var vodCategories by vodCategoriesState
    val vodItemsState = remember { mutableStateOf(emptyList<VodItem>()) }
    var vodItems by vodItemsState
    val seriesCategoriesState = remember { mutableStateOf(emptyList<SeriesCategory>()) }
    var seriesCategories by seriesCategoriesState
    val seriesItemsState = remember { mutableStateOf(emptyList<SeriesItem>()) }
    var seriesItems by seriesItemsState
    // The set of favorite live channel ids, read from preferences once here. toggleFavorite then
    // keeps the state and the stored set in step.
    val liveFavoritesState = remember {
        mutableStateOf(
            sharedPreferences.getStringSet("live_favorites", emptySet()) ?: emptySet(),
        )
    }
    var liveFavorites by liveFavoritesState
    // The load helpers take LanteVikApp's own states.
    fun invalidateLoads(reason: String) = invalidateLoads(loadGeneration, isLoadingState, isRefreshingState, reason)
    fun loadXtream(user: String, pass: String, portal: String) = loadXtream(
        loadGeneration, errorState, isLoadingState, isRefreshingState, context, accountsEmptyState, accountsState,
        selectedAccountState, selectedPortalState, selectedUserState, selectedPassState, liveCategoriesState,
        liveChannelsState, vodCategoriesState, vodItemsState, seriesCategoriesState, seriesItemsState,
        isLoggedInState, currentSectionState, user, pass, portal
    )

    // While logged out, saved accounts show as profiles unless the form was requested. The
    // isLoading check swaps to the form as soon as a profile starts loading, so the spinner and
    // any error appear there.
    if (!isLoggedIn) {
        if (accounts.isNotEmpty() && !accountsEmpty && !isLoading) {
            // The keys never change during a session, so this lambda is built once. It still sees
            // current values because each assignment goes through the remembered state objects.
            val onSelectAccount = remember(context, loadGeneration) {
                { account: IptvAccount ->
                    invalidateLoads("select_portal_change")
                    AccountStore.selectAccount(context, account.id)
                    selectedAccount = account
                    selectedPortal = account.portal
                    selectedUser = account.user
                    selectedPass = account.pass
                    // loadXtream trims these values itself. The untrimmed ones stay in the
                    // selected* state until a publish from this load replaces them.
                    loadXtream(account.user, account.pass, account.portal)
                }
            }
            // Clears the form fields and switches to the login form without touching stored
            // accounts. The form then offers a way back because accounts is still non-empty.
            val onAddAccount = remember {
                {
                    error = ""
                    selectedPortal = ""
                    selectedUser = ""
                    selectedPass = ""
                    accountsEmpty = true
                }
            }
            // Both catalog caches for the account's portal and user are cleared before its record
            // is removed, while those values are still at hand.
            val onDeleteAccount = remember(context) {
                { account: IptvAccount ->
                    CatalogDiskCache.clearAccount(context, account.portal, account.user)
                    CatalogSnapshotCache.clearAccount(context, account.portal, account.user)
                    AccountStore.deleteAccount(context, account.id)
                    accounts = AccountStore.getAccounts(context)
                    selectedAccount = AccountStore.getSelectedAccount(context)
                    // Once the last account is deleted the login form is shown. With accounts
                    // left, the profiles row stays.
                    if (accounts.isEmpty()) {
                        accountsEmpty = true
                    }
                }
            }
            AccountProfilesScreen(
                accounts,
                onSelectAccount,
                onAddAccount,
                onDeleteAccount,
            )
        } else {
            // Only offered when accounts exist, so a first-time user has no button leading to an
            // empty profiles row.
            val onBackToProfiles = if (accounts.isNotEmpty()) remember { { accountsEmpty = false } } else null
            // The blank-field check and all error text come from loadXtream. The form only
            // forwards what was typed.
            val onLoginSubmit = remember(loadGeneration, context) {
                { userInput: String, passInput: String, portalInput: String ->
                    loadXtream(userInput, passInput, portalInput)
                }
            }
            LoginScreen(
                selectedUser,
                selectedPass,
                selectedPortal,
                isLoading,
                error,
                onBackToProfiles,
                onLoginSubmit,
            )
        }
        // Nothing below this point is composed while logged out.
        return
    }

    val onSectionChanged = remember { { section: Section -> currentSection = section } }
    // Updates both the in-memory set and the stored set, so the change survives a restart.
    val onToggleLiveFavorite = remember(sharedPreferences) { { channelId: String ->
        toggleFavorite(sharedPreferences, liveFavoritesState, channelId)
    } }
    // Cancels any running load but keeps the accounts and catalog lists in memory. With
    // accountsEmpty false, the profiles row returns when accounts exist, and otherwise the login
    // form does.
    val onLogout = remember(loadGeneration) {
        {
            invalidateLoads("logout")
            isLoggedIn = false
            accountsEmpty = false
            currentSection = Section.HOME
        }
    }
    // Ignores taps while a load thread is still running. Otherwise it returns to Home and starts a
    // new load with the current credentials, which makes any earlier load stale.
    val onRefresh = remember(loadGeneration, context) {
        {
            if (!isRefreshing) {
                currentSection = Section.HOME
                loadXtream(selectedUser, selectedPass, selectedPortal)
            } else {
                perfLog("event=refresh_ignored_already_in_flight")
            }
        }
    }
    val onRefreshAll = remember(loadGeneration, context, sharedPreferences) {
        {
            invalidateLoads("refresh_all")
            accounts = AccountStore.getAccounts(context)
            selectedAccount = AccountStore.getSelectedAccount(context)
            selectedPortal = selectedAccount?.portal ?: ""
            selectedUser = selectedAccount?.user ?: ""
            selectedPass = selectedAccount?.pass ?: ""
            liveFavorites = sharedPreferences.getStringSet("live_favorites", emptySet()) ?: emptySet()
            isLoggedIn = false
            accountsEmpty = accounts.isEmpty()
            currentSection = Section.HOME
        }
    }

    // Everything is wiped through clearAllData, which also invalidates any running load before
    // clearing.
    val onClearSavedLogin = remember(loadGeneration, context, sharedPreferences) {
        {
            clearAllData(
                context, sharedPreferences, loadGeneration, isLoadingState, isRefreshingState, accountsState,
                selectedAccountState, selectedPortalState, selectedUserState, selectedPassState,
                liveFavoritesState, isLoggedInState, accountsEmptyState, currentSectionState
            )
        }
    }

    AppShell(
        currentSection,
        onSectionChanged,
        selectedPortal,
        selectedUser,
        selectedPass,
        liveCategories,
        liveChannels,
        vodCategories,
        vodItems,
        seriesCategories,
        seriesItems,
        liveFavorites,
        onToggleLiveFavorite,
        onLogout,
        onRefresh,
        onClearSavedLogin,
    )
}

// Runs the action on the main thread only while no newer load generation has started.
private fun postIfCurrentLoad(generation: AtomicLong, generationId: Long, action: () -> Unit) {
    // The generation check runs when the main thread handles the message, not when it is posted.
    // An invalidation between post and execution therefore still drops the action.
    Handler(Looper.getMainLooper()).post {
        if (generation.get() != generationId) {
            perfLog("event=stale_ui_ignored generation=$generationId")
            return@post
        }
        action()
    }
}

/**
 * Incrementing the counter makes every running load's id stale, so its later posts, cache writes
 * and snapshot write are skipped. The two flags are cleared here directly because a stale load's
 * own posts no longer clear them.
 */
private fun invalidateLoads(
    generation: AtomicLong,
    catalogLoadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    reason: String
) {
    // Holding the counter's monitor keeps this increment from landing between a loader's currency
    // check and its cache or snapshot write, which run under the same monitor.
    val newGeneration = synchronized(generation) {
        generation.incrementAndGet()
    }
    catalogLoadingState.value = false
    refreshingState.value = false
    perfLog("event=loads_invalidated reason=$reason generation=$newGeneration")
}

/**
 * Posts one catalog batch to the UI for the given load id. With fromLogin it also saves or updates
 * the account, stores the cleaned credentials and completes the login. Without it, only the six
 * lists are replaced.
 */
private fun publishCatalogBatch(
    context: Context,
    accountsState: MutableState<List<IptvAccount>>,
    selectedAccountState: MutableState<IptvAccount?>,
    accountsEmptyState: MutableState<Boolean>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    liveCategoriesState: MutableState<List<LiveCategory>>,
    liveChannelsState: MutableState<List<LiveChannel>>,
    vodCategoriesState: MutableState<List<VodCategory>>,
    vodItemsState: MutableState<List<VodItem>>,
    seriesCategoriesState: MutableState<List<SeriesCategory>>,
    seriesItemsState: MutableState<List<SeriesItem>>,
    catalogLoadingState: MutableState<Boolean>,
    isLoggedInState: MutableState<Boolean>,
    sectionState: MutableState<Section>,
    generation: AtomicLong,
    generationId: Long,
    portal: String,
    user: String,
    password: String,
    batch: XtreamCatalogBatch,
    fromLogin: Boolean,
    sourceLabel: String,
    startMs: Long
) {
    postIfCurrentLoad(generation, generationId) {
        if (fromLogin) {
            // Portal and user are matched case-insensitively. Logging in again as "Demo" where
            // "demo" is saved keeps the existing id and name, and takes the new casing and
            // password.
            val existing = accountsState.value.firstOrNull {
                it.portal.equals(portal, true) && it.user.equals(user, true)
            }

            // A new account gets a fresh id and is named after its user, or a fixed label when the
            // user is blank.
            val account = IptvAccount(
                id = existing?.id ?: AccountStore.makeId(),
                name = existing?.name ?: user.ifBlank { "Cuenta IPTV" },
                portal = portal,
                user = user,
                pass = password
            )
            AccountStore.saveAccount(context, account)
            // The list is reloaded from the store rather than appended to in memory, so it matches
            // what was saved.
            accountsState.value = AccountStore.getAccounts(context)
            selectedAccountState.value = account
            accountsEmptyState.value = false
            portalState.value = portal
            userState.value = user
            passwordState.value = password
        }

        // All six lists are replaced in one posted action, so a screen never shows live channels
        // from one batch next to movies from another.
        liveCategoriesState.value = batch.liveCategories
        liveChannelsState.value = batch.liveChannels
        vodCategoriesState.value = batch.vodCategories
        vodItemsState.value = batch.vodItems
        seriesCategoriesState.value = batch.seriesCategories
        seriesItemsState.value = batch.seriesItems
        // Only a fromLogin publish ends the login wait and jumps to Home. The network publish that
        // follows a warm cache leaves the section alone, so the user stays where they have
        // navigated.
        if (fromLogin) {
            catalogLoadingState.value = false
            isLoggedInState.value = true
            sectionState.value = Section.HOME
        }
        // Time is measured from the start of the load, so the warm-cache event and the network
        // event of the same load report different totals.
        perfLog("event=$sourceLabel total_ms=${SystemClock.elapsedRealtime() - startMs} live=${batch.liveChannels.size} vod=${batch.vodItems.size} series=${batch.seriesItems.size}")
    }
}

/**
 * Starts a catalog load for the given credentials. Blank input only sets an error and leaves the
 * counter untouched. Otherwise it claims a new generation id and does all network and disk work on
 * a new thread, publishing through postIfCurrentLoad.
 */
private fun loadXtream(
    generation: AtomicLong,
    errorState: MutableState<String>,
    catalogLoadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    context: Context,
    accountsEmptyState: MutableState<Boolean>,
    accountsState: MutableState<List<IptvAccount>>,
    selectedAccountState: MutableState<IptvAccount?>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    liveCategoriesState: MutableState<List<LiveCategory>>,
    liveChannelsState: MutableState<List<LiveChannel>>,
    vodCategoriesState: MutableState<List<VodCategory>>,
    vodItemsState: MutableState<List<VodItem>>,
    seriesCategoriesState: MutableState<List<SeriesCategory>>,
    seriesItemsState: MutableState<List<SeriesItem>>,
    isLoggedInState: MutableState<Boolean>,
    sectionState: MutableState<Section>,
    user: String,
    password: String,
    portal: String
) {
    // Checked before trimming, so a field of only spaces counts as blank, while a value with
    // leading spaces passes and is trimmed later.
    if (user.isBlank() || password.isBlank() || portal.isBlank()) {
        errorState.value = "Completá usuario, contraseña y portal"
        return
    }

    // Claiming a new id makes every earlier load stale. The flags set below then belong to this
    // load until it publishes, fails or finishes.
    val generationId = generation.incrementAndGet()
    catalogLoadingState.value = true
    refreshingState.value = true
    errorState.value = ""
    val startMs = SystemClock.elapsedRealtime()
    perfLog("event=login_start generation=$generationId")

    Thread {
        // Set once a cached catalog has been shown, so a later network failure keeps it on screen.
        var publishedFromCache = false
        try {
            // Only one trailing slash is removed, so the appended path does not start with a
            // doubled slash.
            val cleanPortal = portal.trim().removeSuffix("/")
            val cleanUser = user.trim()
            val cleanPassword = password.trim()
            // URL-encoding keeps credentials that contain & or spaces from breaking the query.
            // This URL is also the base each catalog action is appended to.
            val loginUrl = "$cleanPortal/player_api.php?username=${URLEncoder.encode(cleanUser, "UTF-8")}" +
                "&password=${URLEncoder.encode(cleanPassword, "UTF-8")}"

            // A failed request or a body that is not a JSON object throws here and lands in the
            // catch, which shows the connection error.
            val login = JSONObject(httpGet(loginUrl))
            // A missing user_info object or status gives "", which fails the active check. The
            // comparison ignores case, so "Active" passes.
            val status = login.optJSONObject("user_info")?.optString("status") ?: ""
            val loginMs = SystemClock.elapsedRealtime() - startMs
            perfLog("event=login_validated ms=$loginMs active=${status.lowercase() == "active"}")
            if (status.lowercase() != "active") {
                // The form comes back with the invalid-account error, and refreshingState is still
                // cleared by the finally block.
                postIfCurrentLoad(generation, generationId) {
                    catalogLoadingState.value = false
                    accountsEmptyState.value = true
                    errorState.value = "Usuario inválido, vencido o sin conexión"
                }
                return@Thread
            }
            // Checked again after the login round trip, so an invalidated load neither reads
            // caches nor publishes.
            if (generation.get() != generationId) {
                perfLog("event=stale_load_aborted stage=after_login generation=$generationId")
                return@Thread
            }

            val cacheReadStartMs = SystemClock.elapsedRealtime()
            // The binary snapshot is tried first. The six per-catalog JSON files are parsed only
            // when it is absent.
            val binarySnapshot = CatalogSnapshotCache.read(context, cleanPortal, cleanUser)
            val cached = if (binarySnapshot != null) {
                XtreamCatalogBatch(
                    liveCategories = binarySnapshot.liveCategories,
                    liveChannels = binarySnapshot.liveChannels,
                    vodCategories = binarySnapshot.vodCategories,
                    vodItems = binarySnapshot.vodItems,
                    seriesCategories = binarySnapshot.seriesCategories,
                    seriesItems = binarySnapshot.seriesItems
                )
            } else {
                readCachedCatalogBatch(context, cleanPortal, cleanUser)
            }
            perfLog(
                "event=cache_read ms=${SystemClock.elapsedRealtime() - cacheReadStartMs} hit=${cached != null} source=${if (binarySnapshot != null) "binary" else if (cached != null) "json" else "none"}"
            )
            // A cache holding only categories, with no channels, movies or series, counts as cold.
            // It is neither shown nor used as a merge fallback.
            val hasWarmCache = cached != null && (
                cached.liveChannels.isNotEmpty() ||
                    cached.vodItems.isNotEmpty() ||
                    cached.seriesItems.isNotEmpty()
                )
            if (hasWarmCache) {
                publishCatalogBatch(
                    context = context,
                    accountsState = accountsState,
                    selectedAccountState = selectedAccountState,
                    accountsEmptyState = accountsEmptyState,
                    portalState = portalState,
                    userState = userState,
                    passwordState = passwordState,
                    liveCategoriesState = liveCategoriesState,
                    liveChannelsState = liveChannelsState,
                    vodCategoriesState = vodCategoriesState,
                    vodItemsState = vodItemsState,
                    seriesCategoriesState = seriesCategoriesState,
                    seriesItemsState = seriesItemsState,
                    catalogLoadingState = catalogLoadingState,
                    isLoggedInState = isLoggedInState,
                    sectionState = sectionState,
                    generation = generation,
                    generationId = generationId,
                    portal = cleanPortal,
                    user = cleanUser,
                    password = cleanPassword,
                    batch = cached,
                    fromLogin = true,
                    sourceLabel = "home_warm_cache",
                    startMs = startMs
                )
                // Set once the post is queued, not when it runs. If the load goes stale,
                // postIfCurrentLoad still drops that post.
                publishedFromCache = true
            }

            // Last check before network work, so an invalidated load starts no catalog requests.
            if (generation.get() != generationId) {
                perfLog("event=stale_load_aborted stage=before_network generation=$generationId")
                return@Thread
            }
            val networkStartMs = SystemClock.elapsedRealtime()

            // Three threads for six tasks, so at most three catalog requests run at once and the
            // rest wait in the queue.
            val executor = Executors.newFixedThreadPool(3)
            val freshBatch = try {
                val liveCategoriesFuture = executor.submit(
                    Callable { loadLiveCategories(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )
                val liveChannelsFuture = executor.submit(
                    Callable { loadLiveChannels(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )
                val vodCategoriesFuture = executor.submit(
                    Callable { loadVodCategories(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )
                val vodItemsFuture = executor.submit(
                    Callable { loadVodItems(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )
                val seriesCategoriesFuture = executor.submit(
                    Callable { loadSeriesCategories(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )
                val seriesItemsFuture = executor.submit(
                    Callable { loadSeriesItems(context, cleanPortal, cleanUser, loginUrl, generation, generationId) }
                )

                // The get() calls block in order, so this waits for the slowest task. An exception
                // thrown inside a loader is rethrown here wrapped and reaches the outer catch.
                XtreamCatalogBatch(
                    liveCategories = liveCategoriesFuture.get(),
                    liveChannels = liveChannelsFuture.get(),
                    vodCategories = vodCategoriesFuture.get(),
                    vodItems = vodItemsFuture.get(),
                    seriesCategories = seriesCategoriesFuture.get(),
                    seriesItems = seriesItemsFuture.get()
                )
            } finally {
                // shutdownNow runs even when a get throws. It interrupts running tasks and
                // discards queued ones, so the pool does not outlive this load.
                executor.shutdownNow()
            }
            perfLog("event=network_batch_complete ms=${SystemClock.elapsedRealtime() - networkStartMs}")

            // Counted only against a warm cache, because a cold load has no fallback and its empty
            // network sections stay empty. For example, zero fresh live channels against 300
            // cached ones adds 1.
            val fallbackSections = countCatalogFallbackSections(freshBatch, if (hasWarmCache) cached else null)
            val finalBatch = mergeCatalogBatchFailSafe(freshBatch, if (hasWarmCache) cached else null)
            perfLog("event=refresh_merge fallback_sections=$fallbackSections")
            // After a warm-cache publish this is a quiet refresh with fromLogin false. On a cold
            // start it is the publish that saves the account and logs in.
            publishCatalogBatch(
                context = context,
                accountsState = accountsState,
                selectedAccountState = selectedAccountState,
                accountsEmptyState = accountsEmptyState,
                portalState = portalState,
                userState = userState,
                passwordState = passwordState,
                liveCategoriesState = liveCategoriesState,
                liveChannelsState = liveChannelsState,
                vodCategoriesState = vodCategoriesState,
                vodItemsState = vodItemsState,
                seriesCategoriesState = seriesCategoriesState,
                seriesItemsState = seriesItemsState,
                catalogLoadingState = catalogLoadingState,
                isLoggedInState = isLoggedInState,
                sectionState = sectionState,
                generation = generation,
                generationId = generationId,
                portal = cleanPortal,
                user = cleanUser,
                password = cleanPassword,
                batch = finalBatch,
                fromLogin = !hasWarmCache,
                sourceLabel = if (hasWarmCache) "refresh_network" else "home_network",
                startMs = startMs
            )
            val snapshotStartMs = SystemClock.elapsedRealtime()
            // Holds the same monitor as invalidateLoads, so invalidateLoads cannot run between the
            // currency check and the snapshot write.
            synchronized(generation) {
                if (generation.get() == generationId) {
                    CatalogSnapshotCache.write(
                        context,
                        cleanPortal,
                        cleanUser,
                        ParsedCatalogSnapshot(
                            finalBatch.liveCategories,
                            finalBatch.liveChannels,
                            finalBatch.vodCategories,
                            finalBatch.vodItems,
                            finalBatch.seriesCategories,
                            finalBatch.seriesItems
                        )
                    )
                    perfLog("event=snapshot_write ms=${SystemClock.elapsedRealtime() - snapshotStartMs}")
                } else {
                    perfLog("event=stale_snapshot_write_skipped generation=$generationId")
                }
            }
        } catch (e: Exception) {
            // With no cached catalog on screen, any failure in login, cache reading or fetching
            // returns to the login form with a connection error.
            if (!publishedFromCache) {
                postIfCurrentLoad(generation, generationId) {
                    catalogLoadingState.value = false
                    accountsEmptyState.value = true
                    errorState.value = "No se pudo conectar. Revisá portal, usuario o internet."
                }
            }
        } finally {
            // Always posted, but dropped when a newer load has started, because that load now owns
            // the flag.
            postIfCurrentLoad(generation, generationId) {
                refreshingState.value = false
            }
        }
    }.start()
}

/**
 * Keeps its own copies of the three fields, seeded only on first composition. Later changes to the
 * caller's selected* state therefore do not overwrite what the user is typing.
 */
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
    val userState = remember { mutableStateOf(initialUser) }
    val passState = remember { mutableStateOf(initialPass) }
    val portalState = remember { mutableStateOf(initialPortal) }
    val context = LocalContext.current
    val userFocusRequester = remember { FocusRequester() }

    // On TV, move focus to the user field once the screen is shown
    LaunchedEffect(Unit) {
        if (isAndroidTv(context)) {
            delay(250)
            userFocusRequester.requestFocus()
        }
    }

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

            if (error.isNotBlank()) { Text(error, color = Color(0xFFFF5A5A), fontSize = 14.sp); Spacer(Modifier.height(12.dp)) }

            // Rebuilt whenever loading changes, so a tap during a load is ignored instead of
            // starting a second one.
            val handleConnect = remember(loading, onConnect) {
                {
                    if (!loading) onConnect(userState.value, passState.value, portalState.value)
                }
            }

            // While loading, the content swaps to a spinner, but taps still reach handleConnect,
            // which drops them.
            Button(
                onClick = handleConnect,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = gothicViolet),
                border = BorderStroke(1.5.dp, gothicGlow.copy(alpha = .80f))
            ) { if (loading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White) else Text("ENTRAR", fontSize = 19.sp, fontWeight = FontWeight.Black) }

            Spacer(Modifier.height(14.dp))
            // Shown only when LanteVikApp passes a callback, which it does only when saved
            // accounts exist.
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
 * A single-line outlined field in the dark palette. fillMaxWidth is appended after the caller's
 * modifier. isPassword only masks the display; onValueChange still receives the plain text.
 */
@Composable
fun NeoInput(value: String, onValueChange: (String) -> Unit, label: String, isPassword: Boolean = false, modifier: Modifier = Modifier) { OutlinedTextField(value, onValueChange, modifier = modifier.fillMaxWidth(), singleLine = true, label = { Text(label, color = gothicSilver) }, visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None, shape = RoundedCornerShape(16.dp), colors = OutlinedTextFieldDefaults.colors(focusedTextColor = gothicBone, unfocusedTextColor = gothicBone, cursorColor = gothicGlow, focusedBorderColor = gothicGlow, unfocusedBorderColor = gothicBorder, focusedLabelColor = gothicGlow, unfocusedLabelColor = gothicSilver, focusedContainerColor = gothicSurfaceRaised, unfocusedContainerColor = gothicSurface)) }

private const val PERF_TAG = "TVNEO_PERF"

/**
 * Every load timing and staleness event goes to logcat at info level under one tag, so a whole
 * load can be followed by filtering on that tag.
 */
private fun perfLog(message: String) {
    Log.i(PERF_TAG, message)
}

/**
 * Chooses each of the six lists separately: the network list wins whenever it is non-empty, even
 * if smaller, and the cached list fills in only when it is empty. For example, fresh vod 0 and
 * cached 1200 keeps 1200, while fresh live 50 and cached 300 keeps 50.
 */
private fun mergeCatalogBatchFailSafe(
    fresh: XtreamCatalogBatch,
    fallback: XtreamCatalogBatch?
): XtreamCatalogBatch {
    if (fallback == null) return fresh

    return XtreamCatalogBatch(
        fresh.liveCategories.ifEmpty { fallback.liveCategories },
        fresh.liveChannels.ifEmpty { fallback.liveChannels },
        fresh.vodCategories.ifEmpty { fallback.vodCategories },
        fresh.vodItems.ifEmpty { fallback.vodItems },
        fresh.seriesCategories.ifEmpty { fallback.seriesCategories },
        fresh.seriesItems.ifEmpty { fallback.seriesItems }
    )
}

/**
 * Adds one for each section where the fallback actually supplies data. An empty fresh list with an
 * empty cached list adds nothing. This mirrors the six ifEmpty choices of
 * mergeCatalogBatchFailSafe, for logging.
 */
private fun countCatalogFallbackSections(
    fresh: XtreamCatalogBatch,
    fallback: XtreamCatalogBatch?
): Int {
    if (fallback == null) return 0
    var count = 0
    if (fresh.liveCategories.isEmpty() && fallback.liveCategories.isNotEmpty()) count += 1
    if (fresh.liveChannels.isEmpty() && fallback.liveChannels.isNotEmpty()) count += 1
    if (fresh.vodCategories.isEmpty() && fallback.vodCategories.isNotEmpty()) count += 1
    if (fresh.vodItems.isEmpty() && fallback.vodItems.isNotEmpty()) count += 1
    if (fresh.seriesCategories.isEmpty() && fallback.seriesCategories.isNotEmpty()) count += 1
    if (fresh.seriesItems.isEmpty() && fallback.seriesItems.isNotEmpty()) count += 1
    return count
}

/**
 * Reads the six per-catalog JSON files without an explicit age limit and parses each one present.
 * It returns null only when all six are missing; otherwise a missing file gives an empty list.
 */
private fun readCachedCatalogBatch(
    context: Context,
    portal: String,
    user: String
): XtreamCatalogBatch? {
    val liveCategoriesJson = CatalogDiskCache.read(context, portal, user, "live_categories")
    val liveStreamsJson = CatalogDiskCache.read(context, portal, user, "live_streams")
    val vodCategoriesJson = CatalogDiskCache.read(context, portal, user, "vod_categories")
    val vodStreamsJson = CatalogDiskCache.read(context, portal, user, "vod_streams")
    val seriesCategoriesJson = CatalogDiskCache.read(context, portal, user, "series_categories")
    val seriesJson = CatalogDiskCache.read(context, portal, user, "series")

    if (
        liveCategoriesJson == null &&
        liveStreamsJson == null &&
        vodCategoriesJson == null &&
        vodStreamsJson == null &&
        seriesCategoriesJson == null &&
        seriesJson == null
    ) {
        return null
    }

    return XtreamCatalogBatch(
        liveCategories = liveCategoriesJson?.let {
            safeParse { parseLiveCategories(it) }
        } ?: emptyList(),
        liveChannels = liveStreamsJson?.let {
            // Sorted by lowercased name, so the order ignores case.
            safeParse { parseLiveChannels(it) }
                .sortedBy { channel -> channel.name.lowercase() }
        } ?: emptyList(),
        vodCategories = vodCategoriesJson?.let {
            safeParse { parseVodCategories(it) }
        } ?: emptyList(),
        vodItems = vodStreamsJson?.let {
            // Movies and series are de-duplicated by normalized title, as the network loaders do.
            safeParse { parseVodItems(it) }.removeDuplicates { item -> normalizeTitle(item.name) }
        } ?: emptyList(),
        seriesCategories = seriesCategoriesJson?.let {
            safeParse { parseSeriesCategories(it) }
        } ?: emptyList(),
        seriesItems = seriesJson?.let {
            safeParse { parseSeriesItems(it) }.removeDuplicates { item -> normalizeTitle(item.name) }
        } ?: emptyList()
    )
}

/**
 * Returns one catalog action's raw body, or a cached copy when the network gives nothing. The
 * currency check comes first, so an invalidated load makes no request. A successful body is cached
 * only if the load is still current, checked under cacheWriteLock, which every caller passes as
 * the generation counter.
 */
private fun fetchCatalogPayload(
    context: Context,
    portal: String,
    user: String,
    cacheName: String,
    url: String,
    cacheWriteLock: Any,
    isLoadCurrent: () -> Boolean
): String? {
    val startedAt = SystemClock.elapsedRealtime()
    if (!isLoadCurrent()) {
        perfLog("event=stale_fetch_skipped catalog=$cacheName")
        return null
    }

    // runCatching turns any network exception into null, and a blank body is treated the same way.
    // Both fall through to the cache read below.
    return runCatching { httpGet(url) }.getOrNull()
        ?.takeIf { it.isNotBlank() }
        ?.also {
            // The check and the write share the monitor used by invalidateLoads, so invalidation
            // cannot land between them.
            synchronized(cacheWriteLock) {
                if (isLoadCurrent()) {
                    CatalogDiskCache.write(context, portal, user, cacheName, it)
                } else {
                    perfLog("event=stale_cache_write_skipped catalog=$cacheName")
                }
            }
            // Logged even when the cache write was skipped, since the body is still returned to
            // the caller.
            perfLog("catalog=$cacheName source=network ms=${SystemClock.elapsedRealtime() - startedAt}")
        }
        // Network failed or returned nothing: fall back to a cached copy up to a week old.
        ?: CatalogDiskCache.read(context, portal, user, cacheName, CatalogDiskCache.FALLBACK_MAX_AGE_MS)
            ?.also {
                perfLog("catalog=$cacheName source=fallback_cache ms=${SystemClock.elapsedRealtime() - startedAt}")
            }
            ?: run {
                perfLog("catalog=$cacheName source=none ms=${SystemClock.elapsedRealtime() - startedAt}")
                null
            }
}

/**
 * True when the device reports the leanback feature, which LoginScreen uses to move focus to the
 * first field.
 */
fun isAndroidTv(context: Context): Boolean {
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

// Each loader keeps its result only while the load generation it started with is still current.
private fun loadLiveCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<LiveCategory> {
    // The predicate stays true only while generation still holds the id this load started with.
    // A null payload gives an empty list rather than an error.
    val raw = fetchCatalogPayload(context, portal, user, "live_categories", "$baseUrl&action=get_live_categories", generation) { generation.get() == generationId }
        ?: return emptyList()
    return safeParse { parseLiveCategories(raw) }
}

private fun loadLiveChannels(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<LiveChannel> {
    val raw = fetchCatalogPayload(context, portal, user, "live_streams", "$baseUrl&action=get_live_streams", generation) { generation.get() == generationId }
        ?: return emptyList()
    // Sorted with the default string order, so names are compared by character code and case
    // affects the order.
    return safeParse { parseLiveChannels(raw) }.sortedBy { it.name }
}

private fun loadVodCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<VodCategory> {
    val raw = fetchCatalogPayload(context, portal, user, "vod_categories", "$baseUrl&action=get_vod_categories", generation) { generation.get() == generationId }
        ?: return emptyList()
    return safeParse { parseVodCategories(raw) }
}

private fun loadVodItems(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<VodItem> {
    val raw = fetchCatalogPayload(context, portal, user, "vod_streams", "$baseUrl&action=get_vod_streams", generation) { generation.get() == generationId }
        ?: return emptyList()
    // Items whose normalized titles match are collapsed, so near-identical entries appear once. A
    // failed parse gives an empty list from safeParse.
    return safeParse { parseVodItems(raw) }.removeDuplicates { item -> normalizeTitle(item.name) }
}

private fun loadSeriesCategories(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<SeriesCategory> {
    val raw = fetchCatalogPayload(context, portal, user, "series_categories", "$baseUrl&action=get_series_categories", generation) { generation.get() == generationId }
        ?: return emptyList()
    return safeParse { parseSeriesCategories(raw) }
}

private fun loadSeriesItems(
    context: Context,
    portal: String,
    user: String,
    baseUrl: String,
    generation: AtomicLong,
    generationId: Long
): List<SeriesItem> {
    val raw = fetchCatalogPayload(context, portal, user, "series", "$baseUrl&action=get_series", generation) { generation.get() == generationId }
        ?: return emptyList()
    return safeParse { parseSeriesItems(raw) }.removeDuplicates { item -> normalizeTitle(item.name) }
}

/**
 * Builds a new set instead of changing the current one. The state therefore sees a different value
 * and recomposes, and the preference is given a fresh set. For example, {a, b} toggled with b
 * gives {a}, and toggled with c gives {a, b, c}.
 */
private fun toggleFavorite(
    preferences: SharedPreferences,
    favorites: MutableState<Set<String>>,
    id: String
) {
    val next = favorites.value.let { current ->
        if (id in current) current - id else current + id
    }
    favorites.value = next
    // apply writes asynchronously, but the in-memory state has already changed.
    preferences.edit().putStringSet("live_favorites", next).apply()
}

/**
 * Wipes all saved data. Running loads are invalidated first. Then each account's two catalog
 * caches, the account store and the whole login preference file are cleared. Finally every session
 * state returns to its logged-out default with the login form shown.
 */
private fun clearAllData(
    context: Context,
    preferences: SharedPreferences,
    loadGeneration: AtomicLong,
    catalogLoadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    accounts: MutableState<List<IptvAccount>>,
    selectedAccount: MutableState<IptvAccount?>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passState: MutableState<String>,
    favoriteItems: MutableState<Set<String>>,
    loggedIn: MutableState<Boolean>,
    accountsEmptyState: MutableState<Boolean>,
    section: MutableState<Section>
) {
    invalidateLoads(loadGeneration, catalogLoadingState, refreshingState, "clear_saved_data")
    // Caches are cleared while the account list is still known, before the store holding those
    // portals and users is emptied.
    accounts.value.forEach { item ->
        CatalogDiskCache.clearAccount(context, item.portal, item.user)
        CatalogSnapshotCache.clearAccount(context, item.portal, item.user)
    }
    AccountStore.clearAll(context)
    preferences.edit().clear().apply()
    accounts.value = emptyList()
    selectedAccount.value = null
    portalState.value = ""
    userState.value = ""
    passState.value = ""
    favoriteItems.value = emptySet()
    loggedIn.value = false
    accountsEmptyState.value = true
    section.value = Section.HOME
}

/**
 * Derives the favorite channel list and lays out the selected section inside BoxWithConstraints,
 * so the available width decides the navigation style.
 */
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
    // Recomputed only when the channels or the favorite ids change. It keeps catalog order, not
    // the order favorites were added, and ids with no matching channel are dropped.
    val favoriteChannels = remember(liveChannels, liveFavorites) {
        liveChannels.filter { it.id in liveFavorites }
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(gothicBlack),
    ) {
        // liveFavorites receives the id set, while favoriteChannels receives the filtered
        // channel objects.
        appShellBoxContent(
            selected = section,
            portal = portal,
            user = user,
            pass = pass,
            liveCategories = liveCategories,
            liveChannels = liveChannels,
            liveFavorites = liveFavorites,
            onToggleLiveFavorite = onToggleLiveFavorite,
            favoriteChannels = favoriteChannels,
            onSelect = onSectionChange,
            onLogout = onLogout,
            vodCategories = vodCategories,
            vodItems = vodItems,
            seriesCategories = seriesCategories,
            seriesItems = seriesItems,
            onRefresh = onRefreshContent,
            onClearSavedLogin = onClearSavedLogin
        )
    }
}

/* Wide screens use a left navigation rail. Phones keep a bottom bar too. */
@Composable
private fun BoxWithConstraintsScope.appShellBoxContent(
    selected: Section,
    portal: String,
    user: String,
    pass: String,
    liveCategories: List<LiveCategory>,
    liveChannels: List<LiveChannel>,
    liveFavorites: Set<String>,
    onToggleLiveFavorite: (String) -> Unit,
    onSelect: (Section) -> Unit,
    onLogout: () -> Unit,
    vodItems: List<VodItem>,
    seriesItems: List<SeriesItem>,
    vodCategories: List<VodCategory>,
    seriesCategories: List<SeriesCategory>,
    favoriteChannels: List<LiveChannel>,
    onRefresh: () -> Unit,
    onClearSavedLogin: () -> Unit
) {
    // For example, a 960 dp wide screen gets the side rail and a 412 dp phone gets the bottom bar.
    val useSideNav = maxWidth >= 760.dp

    // Live fills the whole screen with neither rail nor bar, and leaving it returns to Home
    // through onExit.
    if (selected == Section.LIVE) {
        LiveProScreen(
            portal       = portal,
            user         = user,
            pass         = pass,
            categories   = liveCategories,
            items        = liveChannels,
            favorites    = liveFavorites,
            onToggleFavorite = onToggleLiveFavorite,
            onExit       = { onSelect(Section.HOME) }
        )
    } else {
        if (useSideNav) {
            Row(
                modifier              = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.Top
            ) {
                SideRail(selected, onSelect, onLogout)
                // The weight gives the content all the width left after the rail.
                MainContent(
                    section          = selected,
                    onSectionChange  = onSelect,
                    portal           = portal,
                    user             = user,
                    pass             = pass,
                    liveCount        = liveChannels.size,
                    movieCount       = vodItems.size,
                    seriesCount      = seriesItems.size,
                    vodCategories    = vodCategories,
                    vodItems         = vodItems,
                    seriesCategories = seriesCategories,
                    seriesItems      = seriesItems,
                    favoriteChannels = favoriteChannels,
                    onRefreshContent = onRefresh,
                    onClearSavedLogin= onClearSavedLogin,
                    modifier         = Modifier.weight(1f)
                )
            }
        } else {
            Column(
                modifier            = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The weight leaves room for the bottom bar below the content.
                MainContent(
                    section          = selected,
                    onSectionChange  = onSelect,
                    portal           = portal,
                    user             = user,
                    pass             = pass,
                    liveCount        = liveChannels.size,
                    movieCount       = vodItems.size,
                    seriesCount      = seriesItems.size,
                    vodCategories    = vodCategories,
                    vodItems         = vodItems,
                    seriesCategories = seriesCategories,
                    seriesItems      = seriesItems,
                    favoriteChannels = favoriteChannels,
                    onRefreshContent = onRefresh,
                    onClearSavedLogin= onClearSavedLogin,
                    modifier         = Modifier.weight(1f)
                )
                BottomBar(selected, onSelect)
            }
        }
    }
}

/* Shows the screen for the selected section. */
@Composable
fun MainContent(
    section         : Section,
    onSectionChange : (Section) -> Unit,
    portal          : String,
    user            : String,
    pass            : String,
    liveCount       : Int,
    movieCount      : Int,
    seriesCount     : Int,
    vodCategories   : List<VodCategory>,
    vodItems        : List<VodItem>,
    seriesCategories: List<SeriesCategory>,
    seriesItems     : List<SeriesItem>,
    favoriteChannels: List<LiveChannel>,
    onRefreshContent: () -> Unit,
    onClearSavedLogin: () -> Unit,
    modifier        : Modifier = Modifier
) {
    // Home receives only counts for live channels but the full movie and series lists. Favorites
    // receives the filtered channel subset together with all movies and series.
    when (section) {
        Section.HOME -> HomeGothicScreen(
            liveCount     = liveCount,
            movieCount    = movieCount,
            seriesCount   = seriesCount,
            seriesItems   = seriesItems,
            vodItems      = vodItems,
            portal        = portal,
            user          = user,
            pass          = pass,
            onOpen        = onSectionChange,
            modifier      = modifier
        )
        Section.LIVE -> Unit  // LIVE is shown by the app shell, not here
        Section.MOVIES -> MoviesScreen(
            portal          = portal,
            user            = user,
            pass            = pass,
            categories = vodCategories,
            movies          = vodItems,
            modifier        = modifier
        )
        Section.SERIES -> SeriesScreen(
            categories        = seriesCategories,
            series            = seriesItems,
            portal            = portal,
            user              = user,
            pass              = pass,
            modifier          = modifier
        )
        Section.FAVORITES -> FavoriteScreen(
            portal          = portal,
            user            = user,
            pass            = pass,
            channels        = favoriteChannels,
            movies          = vodItems,
            series          = seriesItems,
            modifier        = modifier
        )
        Section.SETTINGS -> SettingsScreen(
            portal          = portal,
            user            = user,
            onRefreshContent = onRefreshContent,
            onClearSavedLogin = onClearSavedLogin,
            modifier        = modifier
        )
    }
}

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
    // For example, 411×891 dp counts as a portrait phone, while 800×1280 does not because its
    // width is 700 or more.
    val isPhonePortrait =
        configuration.screenWidthDp < 700 && configuration.screenHeightDp > configuration.screenWidthDp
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
                // Keys use the account id, so items keep their state when the list changes. The
                // add card has a fixed key and is always last.
                items(accounts, key = { "account:${it.id}" }) { account ->
                    AccountItem(
                        account,
                        accounts,
                        isPhonePortrait,
                        onSelectAccount,
                        onDeleteAccount,
                    )
                }
                item(key = "add_account") {
                    AddAccountCard(isPhonePortrait, onAddAccount)
                }
            }
            // The weighted spacer pushes the closing note to the bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "Cada perfil guarda su portal, usuario y contraseña en este dispositivo.",
                color = gothicSilver,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * A profile tile. Its upper column selects the account, and a separate text opens a confirmation
 * dialog before onDelete runs.
 */
@Composable
fun AccountProfileCard(
    account: IptvAccount,
    profileNumber: Int,
    compactPhone: Boolean = false,
    onClick: () -> Unit,
    onDelete: () -> Unit
) {
    // El foco de la columna interior (la que tiene clickable) controla el
    // borde y la escala de toda la tarjeta.
    var cardFocused by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .width(if (compactPhone) 160.dp else 190.dp)
            .graphicsLayer {
                // Scaling happens in the graphics layer, so focus enlarges the drawn card without
                // changing its layout size or moving its neighbours.
                val scale = if (cardFocused) 1.06f else 1f
                scaleX = scale
                scaleY = scale
            }
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        gothicGlow.copy(alpha = if (cardFocused) 0.22f else 0.10f),
                        gothicWine.copy(alpha = 0.92f),
                        gothicSurfaceRaised,
                        gothicBlack
                    )
                )
            )
            .border(
                width = if (cardFocused) 2.dp else 1.dp,
                color = if (cardFocused) gothicGlow else gothicBorder.copy(alpha = 0.80f),
                shape = RoundedCornerShape(28.dp)
            )
            .padding(if (compactPhone) 14.dp else 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // onFocusChanged must come before clickable to observe that focus target. Keeping
        // "Eliminar" outside this column means focusing it does not enlarge the card, and tapping
        // it never triggers onClick.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { cardFocused = it.isFocused }
                .clickable { onClick() },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(if (compactPhone) 70.dp else 86.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(
                            listOf(gothicViolet, gothicBlood, gothicBlack)
                        )
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text("N+", color = Color.White, fontSize = if (compactPhone) 25.sp else 30.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(14.dp))
            // The number comes from position, so deleting an earlier account renumbers the later
            // ones.
            Text(
                "Perfil $profileNumber",
                color = Color.White,
                fontSize = if (compactPhone) 16.sp else 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = if (compactPhone) 19.sp else 21.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "Cuenta guardada",
                color = gothicSilver,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "Portal configurado",
                color = gothicSilver,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "Eliminar",
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { showDeleteDialog = true }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(0xFFFF7777),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    // Dismissing or cancelling only hides the dialog. Only the confirm button calls onDelete.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    onDelete()
                    showDeleteDialog = false
                }) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Borrar cuenta") },
            text = { Text("Se eliminará el acceso guardado de esta cuenta.") }
        )
    }
}

private fun isAccountProfileHovered(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAccountProfileHovered(state: MutableState<Boolean>, hovered: Boolean) {
    state.value = hovered
}

private fun isAccountProfilePressed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAccountProfilePressed(state: MutableState<Boolean>, pressed: Boolean) {
    state.value = pressed
}

private fun accountProfileClickDismiss(
    onClick: () -> Unit,
    state: MutableState<Boolean>
) {
    setAccountProfilePressed(state, false)
    onClick()
}

@Composable
fun AddAccountCard(compactPhone: Boolean=false, onClick: () -> Unit) {
    // Focus is tracked on the whole card here because the card has a single clickable target.
    val isFocused = remember { mutableStateOf(false) }

    // Modifier order matters here: clip precedes background so the gradient gets rounded corners,
    // onFocusChanged precedes clickable so it sees that node's focus, and padding comes last so it
    // only insets the content.
    Column(
        modifier = Modifier
            .width(if (compactPhone) 160.dp else 190.dp)
            .height(if (compactPhone) 218.dp else 230.dp)
            .graphicsLayer {
                // A focused card draws at 1.06 times size, so a 190 dp card appears about 201 dp
                // wide.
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

/* The content MainActivity sets: the app inside its theme. */
@Composable
fun LauncherRouter() {
    LanteVikTheme {
        LanteVikApp()
    }
}

/* One saved account in the profiles row, numbered by its position in the list. */
@Composable
fun AccountItem(
    account: IptvAccount,
    accounts: List<IptvAccount>,
    compactPhone: Boolean,
    onSelect: (IptvAccount) -> Unit,
    onDelete: (IptvAccount) -> Unit
) {
    AccountProfileCard(
        account = account,
        profileNumber = accounts.indexOf(account) + 1,
        compactPhone = compactPhone,
        onClick = { onSelect(account) },
        onDelete = { onDelete(account) }
    )
}
