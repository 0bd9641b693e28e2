package com.lantevik.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicLong

@Composable
fun LanteVikApp() {
    var showSplash by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        // The splash stays up for 1800 ms. The Unit key starts this effect only once per entry
        // into composition.
        delay(1800)
        showSplash = false
    }

    if (showSplash) {
        TVNeoSplashScreen()
        // Returning early skips every remember call below, so that state is first created once the
        // splash is gone.
        return
    }

    val context = LocalContext.current
    TVNeoUpdateGate()
    val sharedPreferences = context.getSharedPreferences("tvneo_login", Context.MODE_PRIVATE)
    var accounts by remember { mutableStateOf(AccountStore.getAccounts(context)) }
    var selectedAccount by remember { mutableStateOf(AccountStore.getSelectedAccount(context)) }
    var accountsEmpty by remember { mutableStateOf(accounts.isEmpty()) }
    var isLoggedIn by remember { mutableStateOf(false) }
    var isLoading by remember { mutableStateOf(false) }
    var isRefreshing by remember { mutableStateOf(false) }
    val loadGeneration = remember { AtomicLong(0L) }
    var error by remember { mutableStateOf("") }
    var currentSection by remember { mutableStateOf(Section.HOME) }

    var selectedPortal by remember { mutableStateOf(selectedAccount?.portal ?: "") }
    var selectedUser by remember { mutableStateOf(selectedAccount?.user ?: "") }
    var selectedPass by remember { mutableStateOf(selectedAccount?.pass ?: "") }

    var liveCategories by remember { mutableStateOf(emptyList<LiveCategory>()) }
    var liveChannels by remember { mutableStateOf(emptyList<LiveChannel>()) }
    var vodCategories by remember { mutableStateOf(emptyList<VodCategory>()) }
    var vodItems by remember { mutableStateOf(emptyList<VodItem>()) }
    var seriesCategories by remember { mutableStateOf(emptyList<SeriesCategory>()) }
    var seriesItems by remember { mutableStateOf(emptyList<SeriesItem>()) }
    var favoriteChannels by remember {
        mutableStateOf(
            sharedPreferences.getStringSet("live_favorites", emptySet()) ?: emptySet(),
        )
    }

    if (!isLoggedIn) {
        // A non-empty account list alone is not enough to show profiles. The accountsEmpty flag
        // can force the login screen even while accounts exist, and no profiles are shown during a
        // load.
        if (accounts.isNotEmpty() && !accountsEmpty && !isLoading) {
            val onSelectAccount = remember(context, loadGeneration) {
                { account: IptvAccount ->
                    invalidateLoads("select_portal_change")
                    AccountStore.setSelectedAccount(context, account.id)
                    selectedAccount = account
                    selectedPortal = account.portal
                    selectedUser = account.user
                    selectedPass = account.pass
                    loadXtream(account.user, account.pass, account.portal)
                }
            }
            val onClearAccountError = remember {
                {
                    error = ""
                    selectedPortal = ""
                    selectedUser = ""
                    selectedPass = ""
                    accountsEmpty = true
                }
            }
            val onDeleteAccount = remember(context) {
                { account: IptvAccount ->
                    CatalogDiskCache.clearAccount(context, account.portal, account.user)
                    CatalogSnapshotCache.clearAccount(context, account.portal, account.user)
                    AccountStore.deleteAccount(context, account.id)
                    accounts = AccountStore.getAccounts(context)
                    selectedAccount = AccountStore.getSelectedAccount(context)
                    if (accounts.isEmpty()) {
                        accountsEmpty = true
                    }
                }
            }
            AccountProfilesScreen(
                accounts,
                onSelectAccount,
                onClearAccountError,
                onDeleteAccount,
            )
        } else {
            // The way back to the profile list is offered only when accounts exist. It clears the
            // flag that forced this screen.
            val onRetryLogin = if (accounts.isNotEmpty()) remember { { accountsEmpty = false } } else null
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
                onRetryLogin,
                onLoginSubmit,
            )
        }
        return
    }

    val onSectionChanged = remember { { section: Section -> currentSection = section } }
    val onFavoritesChanged = remember(sharedPreferences) { { updated: String ->
        favoriteChannels = sharedPreferences.getStringSet("live_favorites", emptySet()) ?: emptySet()
    } }
    val onLogout = remember(loadGeneration) {
        {
            invalidateLoads("logout")
            isLoggedIn = false
            // This resets the flag so that the profile list shows again whenever accounts exist.
            accountsEmpty = false
            currentSection = Section.HOME
        }
    }
    val onRefresh = remember(loadGeneration, context) {
        {
            if (!isRefreshing) {
                currentSection = Section.HOME
                loadXtream(selectedUser, selectedPass, selectedPortal)
            } else {
                // A refresh requested while one is in flight is logged and dropped.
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
            favoriteChannels = sharedPreferences.getStringSet("live_favorites", emptySet()) ?: emptySet()
            // Logging out here routes back to profiles, or to login if the reloaded list is empty.
            isLoggedIn = false
            accountsEmpty = accounts.isEmpty()
            currentSection = Section.HOME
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
        favoriteChannels,
        onFavoritesChanged,
        onLogout,
        onRefresh,
        onRefreshAll,
    )
}
