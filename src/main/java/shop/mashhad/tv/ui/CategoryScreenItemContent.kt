package shop.mashhad.tv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import shop.mashhad.tv.data.ItemEntity

class CategoryScreenItemContent(
    private val items: List<*>,
    private val onOpen: (ItemEntity) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Renders one channel button; the click handler is remembered per item.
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
        // The body may skip only when dirty masked by 0x93 equals 146, meaning scope and index are
        // unchanged.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // The cast throws if an item is not an ItemEntity.
            val entity = items[index] as ItemEntity
            composer.startReplaceGroup(1625611399)
            composer.startReplaceGroup(-1333033624)
            // A new handler is made when onOpen or the item changes, or on first use.
            val invalid = composer.changed(onOpen) or composer.changed(entity)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = CategoryScreenItemOpen(onOpen, entity)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            ChannelButton(
                entity,
                onClick as () -> Unit,
                composer,
                0,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
