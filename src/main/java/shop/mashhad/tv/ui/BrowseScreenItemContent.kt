package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import shop.mashhad.tv.data.CategoryEntity

class BrowseScreenItemContent(
    private val items: List<*>,
    private val posters: Map<String, String>,
    private val onCategory: (String, String) -> Unit,
    private val kind: String,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Renders one category line; the click handler is remembered per entity.
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int
        // If the caller left the scope bits (mask 6) unset, the scope is compared here: 4 means
        // changed, 2 means same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // Index works the same way in mask 0x30: 32 means changed, 16 means same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body may skip only when dirty masked by 0x93 equals 146: bits 2, 16 and 128 set and
        // bit 1 clear.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The cast throws if an item is not a CategoryEntity.
            val entity = items[index] as CategoryEntity
            composer.startReplaceGroup(-224020789)
            val name = entity.name
            val poster = posters[entity.categoryId]
            composer.startReplaceGroup(1239701000)
            // The handler is rebuilt when the callback, kind or entity changes, or when nothing is
            // remembered yet.
            val invalid = composer.changed(onCategory) or composer.changed(kind) or composer.changed(entity)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = BrowseScreenCategoryOpen(onCategory, kind, entity)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            CategoryLine(name, poster, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
