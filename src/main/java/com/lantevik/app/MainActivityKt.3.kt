package com.lantevik.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* Wide screens use a left navigation rail. Phones keep a bottom bar too. */
@Composable
private fun BoxWithConstraintsScope.appShellBoxContent(
    selected: Section,
    ctxPortal: String,
    ctxUser: String,
    ctxPass: String,
    ctxCategories: List<VodCategory>,
    ctxStreams: List<VodItem>,
    ctxFavs: Set<String>,
    ctxOnOpen: (Section) -> Unit,
    onSelect: (Section) -> Unit,
    onHome: () -> Unit,
    vodItems: List<VodItem>,
    xcSeries: List<SeriesItem>,
    vodCategories: List<VodCategory>,
    xcCategories: List<SeriesCategory>,
    xcLive: List<LiveChannel>,
    onRefresh: () -> Unit,
    onLogout: () -> Unit
) {
    // The switch depends on the width this box is given, not on the device, so a wide window or a
    // rotated phone may change layouts. At 760.dp or more the side rail is shown; below that, the
    // bottom bar.
    val useSideNav = maxWidth >= 760.dp

    // Live takes the whole box with no rail or bottom bar, so its onExit is the only way back out,
    // and it returns to HOME.
    if (selected == Section.LIVE) {
        LiveProScreen(
            portal       = ctxPortal,
            user         = ctxUser,
            pass         = ctxPass,
            categories   = ctxCategories,
            items        = ctxStreams,
            favorites    = ctxFavs,
            onParentOpen = ctxOnOpen,
            onExit       = { onSelect(Section.HOME) }
        )
    } else {
        if (useSideNav) {
            Row(
                modifier              = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment     = Alignment.Top
            ) {
                SideRail(selected, onSelect, onHome)
                // weight(1f) makes the content take the width left after the rail. The rail comes
                // first in the Row, so it sits on the left.
                MainContent(
                    section          = selected,
                    onSectionChange  = onSelect,
                    portal           = ctxPortal,
                    user             = ctxUser,
                    pass             = ctxPass,
                    liveCount        = ctxStreams.size,
                    movieCount       = vodItems.size,
                    seriesCount      = xcSeries.size,
                    vodCategories    = vodCategories,
                    vodItems         = vodItems,
                    seriesCategories = xcCategories,
                    seriesItems      = xcSeries,
                    favoriteChannels = xcLive,
                    onRefreshContent = onRefresh,
                    onClearSavedLogin= onLogout,
                    modifier         = Modifier.weight(1f)
                )
            }
        } else {
            Column(
                modifier            = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Here weight(1f) takes the height left after the bottom bar. The bar is measured
                // first, so it keeps its full height and stays at the bottom.
                MainContent(
                    section          = selected,
                    onSectionChange  = onSelect,
                    portal           = ctxPortal,
                    user             = ctxUser,
                    pass             = ctxPass,
                    liveCount        = ctxStreams.size,
                    movieCount       = vodItems.size,
                    seriesCount      = xcSeries.size,
                    vodCategories    = vodCategories,
                    vodItems         = vodItems,
                    seriesCategories = xcCategories,
                    seriesItems      = xcSeries,
                    favoriteChannels = xcLive,
                    onRefreshContent = onRefresh,
                    onClearSavedLogin= onLogout,
                    modifier         = Modifier.weight(1f)
                )
                // The bar must come after the content to sit below it.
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
    when (section) {
        // The counts come from the list sizes, so an empty list shows zero. The caller's modifier
        // is passed on so the weight applies to the screen.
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
        // This branch keeps the when covering every Section and draws nothing. The shell already
        // routes LIVE elsewhere.
        Section.LIVE -> Unit  // LIVE is shown by the app shell, not here
        Section.MOVIES -> MoviesScreen(
            portal          = portal,
            user            = user,
            pass            = pass,
            initialCategories = vodCategories,
            initialMovies   = vodItems,
            modifier        = modifier
        )
        Section.SERIES -> SeriesScreen(
            initialCategories = seriesCategories,
            initialSeries     = seriesItems,
            portal            = portal,
            user              = user,
            pass              = pass,
            modifier          = modifier
        )
        Section.FAVORITES -> FavoriteScreen(
            portal          = portal,
            user            = user,
            pass            = pass,
            favoriteChannels = favoriteChannels,
            favoriteMovies  = vodItems,
            favoriteSeries  = seriesItems,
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
