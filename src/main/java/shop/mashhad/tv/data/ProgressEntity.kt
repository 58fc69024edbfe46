package shop.mashhad.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Where playback of one title stopped, keyed "kind:id". subtitle is an episode's series title. */
@Entity(tableName = "progress")
data class ProgressEntity(
    @PrimaryKey val key: String,
    val kind: String,
    val refId: String,
    val title: String,
    val poster: String?,
    val subtitle: String?,
    val extension: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
