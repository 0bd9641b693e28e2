/*
 * Composable item renderer for a lazy row: it takes the category at the index and draws a chip
 * marked selected when its id equals selectedCategory.
 */
package com.lantevik.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class LiveCategoryRowItem(
    private val items: List<LiveCategory>,
    private val selectedCategory: String,
    private val onSelect: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Remembered per onSelect and category, so recompositions reuse one click lambda until
        // either changes.
        val onSelectCategory = remember(onSelect, category) { { onSelect(category.id) } }
        CategoryChip(
            text = category.name,
            selected = selectedCategory == category.id,
            onClick = onSelectCategory,
        )
    }
}
