package com.lantevik.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

// Runs the action on the main thread only while no newer load generation has started.
private fun postIfCurrentLoad(generation: AtomicLong, generationId: Long, action: () -> Unit) {
    // The generation is checked when the posted action runs, not when it is posted, so an
    // invalidation that lands in between still drops the action.
    Handler(Looper.getMainLooper()).post {
        if (generation.get() != generationId) {
            perfLog("event=stale_ui_ignored generation=$generationId")
            return@post
        }
        action()
    }
}

private fun invalidateLoads(
    generation: AtomicLong,
    catalogLoadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    reason: String
) {
    // Incremented under the same lock as the snapshot write check below, so a write either
    // finishes before invalidation or sees the new generation and is skipped.
    val newGeneration = synchronized(generation) {
        generation.incrementAndGet()
    }
    // Cleared here because the stale load's own cleanup posts will be dropped by
    // postIfCurrentLoad.
    catalogLoadingState.value = false
    refreshingState.value = false
    perfLog("event=loads_invalidated reason=$reason generation=$newGeneration")
}

/**
 * Publishes a batch on the main thread for the current generation only. With fromLogin it also
 * saves or updates the account, then shows HOME after the lists are set.
 */
private fun publishCatalogBatch(
    context: Context,
    accountsState: MutableState<List<IptvAccount>>,
    selectedAccountState: MutableState<IptvAccount>,
    loginBusyState: MutableState<Boolean>,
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
    homeReadyState: MutableState<Boolean>,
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
            // Portal and user are matched case-insensitively, so logging in again keeps the stored
            // id and name instead of adding a duplicate account.
            val existing = accountsState.value.firstOrNull {
                it.portal.equals(portal, true) && it.user.equals(user, true)
            }

            val account = IptvAccount(
                id = existing?.id ?: AccountStore.makeId(),
                name = existing?.name ?: user.ifBlank { "Cuenta IPTV" },
                portal = portal,
                user = user,
                password = password
            )
            AccountStore.saveAccount(context, account)
            accountsState.value = AccountStore.getAccounts(context)
            selectedAccountState.value = account
            loginBusyState.value = false
            portalState.value = portal
            userState.value = user
            passwordState.value = password
        }

        liveCategoriesState.value = batch.liveCategories
        liveChannelsState.value = batch.liveChannels
        vodCategoriesState.value = batch.vodCategories
        vodItemsState.value = batch.vodItems
        seriesCategoriesState.value = batch.seriesCategories
        seriesItemsState.value = batch.seriesItems
        if (fromLogin) {
            catalogLoadingState.value = false
            homeReadyState.value = true
            sectionState.value = Section.HOME
        }
        // total_ms counts from login start, so it includes validation and cache read time, not
        // only this batch.
        perfLog("event=$sourceLabel total_ms=${SystemClock.elapsedRealtime() - startMs} live=${batch.liveChannels.size} vod=${batch.vodItems.size} series=${batch.seriesItems.size}")
    }
}

/**
 * Validates the credentials, shows any cached catalog at once, then fetches all six sections in
 * parallel. A newer generation makes every later UI post and the snapshot write a no-op.
 */
private fun loadXtream(
    generation: AtomicLong,
    statusState: MutableState<String>,
    catalogLoadingState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    context: Context,
    loginBusyState: MutableState<Boolean>,
    accountsState: MutableState<List<IptvAccount>>,
    selectedAccountState: MutableState<IptvAccount>,
    portalState: MutableState<String>,
    userState: MutableState<String>,
    passwordState: MutableState<String>,
    liveCategoriesState: MutableState<List<LiveCategory>>,
    liveChannelsState: MutableState<List<LiveChannel>>,
    vodCategoriesState: MutableState<List<VodCategory>>,
    vodItemsState: MutableState<List<VodItem>>,
    seriesCategoriesState: MutableState<List<SeriesCategory>>,
    seriesItemsState: MutableState<List<SeriesItem>>,
    homeReadyState: MutableState<Boolean>,
    sectionState: MutableState<Section>,
    user: String,
    password: String,
    portal: String
) {
    // isBlank also rejects whitespace-only input, so the trimmed values used below are never
    // empty.
    if (user.isBlank() || password.isBlank() || portal.isBlank()) {
        statusState.value = "Completá usuario, contraseña y portal"
        return
    }

    val generationId = generation.incrementAndGet()
    catalogLoadingState.value = true
    refreshingState.value = true
    statusState.value = ""
    val startMs = SystemClock.elapsedRealtime()
    perfLog("event=login_start generation=$generationId")

    Thread {
        // Set once a cached catalog has been shown, so a later network failure keeps it on screen.
        var publishedFromCache = false
        try {
            // Trims before dropping one trailing slash, so " p/ " becomes "p" and the path join
            // below has no double slash.
            val cleanPortal = portal.trim().removeSuffix("/")
            val cleanUser = user.trim()
            val cleanPassword = password.trim()
            val loginUrl = "$cleanPortal/player_api.php?username=${URLEncoder.encode(cleanUser, "UTF-8")}" +
                "&password=${URLEncoder.encode(cleanPassword, "UTF-8")}"

            val login = JSONObject(httpGet(loginUrl))
            // A missing user_info or status gives "", which is treated like any non-active status.
            val status = login.optJSONObject("user_info")?.optString("status") ?: ""
            val loginMs = SystemClock.elapsedRealtime() - startMs
            perfLog("event=login_validated ms=$loginMs active=${status.lowercase() == "active"}")
            if (status.lowercase() != "active") {
                postIfCurrentLoad(generation, generationId) {
                    catalogLoadingState.value = false
                    loginBusyState.value = true
                    statusState.value = "Usuario inválido, vencido o sin conexión"
                }
                return@Thread
            }
            // Checked before the cache read so a superseded load does no further work.
            if (generation.get() != generationId) {
                perfLog("event=stale_load_aborted stage=after_login generation=$generationId")
                return@Thread
            }

            val cacheReadStartMs = SystemClock.elapsedRealtime()
            val binarySnapshot = CatalogSnapshotCache.read(context, cleanPortal, cleanUser)
            // The binary snapshot is preferred, and the JSON cache is read only when it is absent.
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
            // Categories alone do not count: at least one item list must be non-empty for the
            // cache to be shown.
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
                    loginBusyState = loginBusyState,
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
                    homeReadyState = homeReadyState,
                    sectionState = sectionState,
                    generation = generation,
                    generationId = generationId,
                    portal = cleanPortal,
                    user = cleanUser,
                    password = cleanPassword,
                    batch = cached!!,
                    fromLogin = true,
                    sourceLabel = "home_warm_cache",
                    startMs = startMs
                )
                // Set once the publish is queued, not when it runs. From here on, a network
                // failure leaves the cached catalog without an error message.
                publishedFromCache = true
            }

            if (generation.get() != generationId) {
                perfLog("event=stale_load_aborted stage=before_network generation=$generationId")
                return@Thread
            }
            val networkStartMs = SystemClock.elapsedRealtime()

            // Three threads for six requests, so at most three run at once. shutdownNow in finally
            // interrupts tasks still running when a get() throws.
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

                // get() blocks in order, and any failed request throws here. The whole fresh batch
                // is then abandoned and handled by the outer catch.
                XtreamCatalogBatch(
                    liveCategories = liveCategoriesFuture.get(),
                    liveChannels = liveChannelsFuture.get(),
                    vodCategories = vodCategoriesFuture.get(),
                    vodItems = vodItemsFuture.get(),
                    seriesCategories = seriesCategoriesFuture.get(),
                    seriesItems = seriesItemsFuture.get()
                )
            } finally {
                executor.shutdownNow()
            }
            perfLog("event=network_batch_complete ms=${SystemClock.elapsedRealtime() - networkStartMs}")

            // The cache is passed only when it was shown, so sections that come back empty fall
            // back to what the user already sees.
            val fallbackSections = countCatalogFallbackSections(freshBatch, if (hasWarmCache) cached else null)
            val finalBatch = mergeCatalogBatchFailSafe(freshBatch, if (hasWarmCache) cached else null)
            perfLog("event=refresh_merge fallback_sections=$fallbackSections")
            // With a warm cache, fromLogin was already applied by the first publish. This one only
            // swaps the lists, without saving the account again or navigating.
            publishCatalogBatch(
                context = context,
                accountsState = accountsState,
                selectedAccountState = selectedAccountState,
                loginBusyState = loginBusyState,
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
                homeReadyState = homeReadyState,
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
            // Held across check and write so an invalidateLoads call cannot slip between them and
            // leave a stale snapshot on disk.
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
            // Without a shown cache the user gets the error. With one, the failure is silent and
            // the cached lists stay.
            if (!publishedFromCache) {
                postIfCurrentLoad(generation, generationId) {
                    catalogLoadingState.value = false
                    loginBusyState.value = true
                    statusState.value = "No se pudo conectar. Revisá portal, usuario o internet."
                }
            }
        } finally {
            // Runs on every exit, including the early returns, but only clears the flag while this
            // load is still current.
            postIfCurrentLoad(generation, generationId) {
                refreshingState.value = false
            }
        }
    }.start()
}
