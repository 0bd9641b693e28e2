/*
 * Holds six lists: a category list and an item list each for live, vod and series.
 */
package com.lantevik.app

data class XtreamCatalogBatch(
    val liveCategories: List<LiveCategory>,
    val liveChannels: List<LiveChannel>,
    val vodCategories: List<VodCategory>,
    val vodItems: List<VodItem>,
    val seriesCategories: List<SeriesCategory>,
    val seriesItems: List<SeriesItem>
)
