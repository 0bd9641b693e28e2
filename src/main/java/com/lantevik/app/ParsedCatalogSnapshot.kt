package com.lantevik.app

/**
 * The six catalog lists of one account, as the binary snapshot stores them.
 */
data class ParsedCatalogSnapshot(
    val liveCategories: List<LiveCategory>,
    val liveChannels: List<LiveChannel>,
    val vodCategories: List<VodCategory>,
    val vodItems: List<VodItem>,
    val seriesCategories: List<SeriesCategory>,
    val seriesItems: List<SeriesItem>,
)
