package shop.mashhad.tv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.SkipQueryVerification
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    // — categories —
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCategories(rows: List<CategoryEntity>)

    @Query("SELECT * FROM categories WHERE kind = :kind ORDER BY name")
    fun categories(kind: String): Flow<List<CategoryEntity>>

    @Query("SELECT * FROM categories ORDER BY kind, name")
    fun allCategories(): Flow<List<CategoryEntity>>

    @Query("DELETE FROM categories WHERE kind = :kind")
    suspend fun clearCategories(kind: String)

    // — items —
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItems(rows: List<ItemEntity>)

    /**
     * A null categoryId picks the items with no category, because a plain equality never matches
     * NULL.
     */
    @Query(
        """
        SELECT * FROM items WHERE kind = :kind
        AND (categoryId = :categoryId OR (:categoryId IS NULL AND categoryId IS NULL))
        ORDER BY name
        """,
    )
    fun items(
        kind: String,
        categoryId: String?,
    ): Flow<List<ItemEntity>>

    /** A category's items in the order the source listed them. */
    @Query(
        """
        SELECT * FROM items WHERE kind = :kind
        AND categoryId = :categoryId
        ORDER BY orderIndex, name
        """,
    )
    fun itemsInSourceOrder(
        kind: String,
        categoryId: String,
    ): Flow<List<ItemEntity>>

    @Query("SELECT * FROM items WHERE kind = :kind ORDER BY added DESC LIMIT :limit")
    fun recent(
        kind: String,
        limit: Int,
    ): Flow<List<ItemEntity>>

    /**
     * A pinned shelf as the source listed it, within a category browse.
     * [name] breaks ties in the order index.
     */
    @Query(
        """
        SELECT * FROM items WHERE kind = :kind
        AND categoryId = :categoryId AND pinned = 1
        ORDER BY orderIndex, name
        """,
    )
    fun shelf(
        kind: String,
        categoryId: String,
    ): Flow<List<ItemEntity>>

    /**
     * One row per category, carrying the id of an item that is still
     * here — so its poster can stand for the row.
     */
    @Query(
        """
        SELECT categoryId, MIN(id) AS poster
        FROM items
        WHERE kind = :kind
          AND categoryId IN (SELECT categoryId FROM categories WHERE kind = :kind)
        GROUP BY categoryId
        """,
    )
    /**
     * Ids are text, so MIN picks the smallest id as a string: "10" comes before "9". Only
     * categories listed under the same kind count, and a category with no items gets no row.
     */
    fun categoryPosters(kind: String): Flow<List<CategoryPoster>>

    @Query("SELECT * FROM items WHERE kind = :kind AND id = :id")
    suspend fun item(
        kind: String,
        id: String,
    ): ItemEntity?

    // Category ids of the items with these keys.
    @Query(
        "SELECT DISTINCT categoryId FROM items WHERE (kind || ':' || id) IN (:keys) AND categoryId IS NOT NULL",
    )
    /**
     * Keys take the form kind:id, for example "vod:42". Items without a category add nothing.
     */
    suspend fun categoriesOf(keys: List<String>): List<String>

    // Only the items that are present; absent keys are left out.
    @Query("SELECT * FROM items WHERE kind IN ('live','movie','series') AND (kind || ':' || id) IN (:keys)")
    suspend fun itemsByKeys(keys: List<String>): List<ItemEntity>

    // — details —  (IGNORE: existing rows are kept as they are)
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertDetailsIfMissing(rows: List<DetailEntity>)

    /**
     * REPLACE overwrites the whole row, fetchedAt included, unlike insertDetailsIfMissing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDetails(rows: List<DetailEntity>)

    /** Films still waiting for a description — and ones whose last fetch came
     * back empty, retried only once it is older than [retryBefore]. Priority
     * ids first, never-fetched before retries, newest first. */
    @Query(
        """
        SELECT i.* FROM items i
        LEFT JOIN details d ON d.`key` = i.kind || ':' || i.id
        WHERE i.kind = 'movie'
          AND (d.fetchedAt IS NULL
               OR d.plot IS NULL AND d.year IS NULL
                  AND d.rating IS NULL AND d.fetchedAt < :retryBefore)
        ORDER BY (i.categoryId IN (:priority)) DESC,
                 CASE WHEN d.fetchedAt IS NULL THEN 0 ELSE 1 END,
                 i.added DESC
        LIMIT :limit
        """,
    )
    /**
     * AND binds before OR. A fetched film comes back only when plot, year and rating are all null
     * and fetchedAt is older than retryBefore. A fetch that filled any one of the three takes the
     * film out for good.
     */
    suspend fun moviesNeedingDetails(
        priority: List<String>,
        retryBefore: Long,
        limit: Int,
    ): List<ItemEntity>

    // — progress / favorites —
    @Query("SELECT * FROM progress ORDER BY updatedAt DESC")
    fun progress(): Flow<List<ProgressEntity>>

    @Query("SELECT * FROM progress")
    suspend fun allProgress(): List<ProgressEntity>

    @Query("SELECT * FROM favorites WHERE `key` = :key LIMIT 1")
    suspend fun favorite(key: String): FavoriteEntity?

    @Query("SELECT * FROM favorites ORDER BY addedAt DESC")
    fun favorites(): Flow<List<FavoriteEntity>>

    @Query("SELECT * FROM favorites")
    suspend fun allFavorites(): List<FavoriteEntity>

    // — search —  full-text match over the items.
    @Query(
        """
        SELECT i.* FROM items i JOIN items_fts f ON f.rowid = i.rowid
        WHERE items_fts MATCH :query
        ORDER BY i.kind, i.name LIMIT 200
        """,
    )
    /**
     * The query is FTS MATCH syntax, not plain text. At most 200 rows come back, grouped by kind,
     * then name.
     */
    fun search(query: String): Flow<List<ItemEntity>>

    /**
     * Everything [SearchIndex] needs to rank: the row, its plot, and — when
     * one exists — the detail plot.
     */
    @Query(
        """
        SELECT i.`key`, i.kind, i.id, i.name, i.categoryId, i.added, i.plot, i.openUrl, d.plot AS plot2
        FROM items i LEFT JOIN details d ON d.`key` = (i.kind || ':' || i.id)
        WHERE i.openUrl IS NOT NULL
        """,
    )
    /**
     * Only items with an openUrl are included. plot2 is null when the item has no details row.
     */
    fun searchRows(): Flow<List<SearchRow>>

    /**
     * Words against names, within one kind: any of the spellings [a], [b],
     * [c] or [raw] may match.
     */
    @Query(
        """
        SELECT * FROM items WHERE kind IN (:kind) AND NOT hidden
          AND openUrl IS NOT NULL
          AND (lower(name) LIKE '%' || :a || '%'
            OR lower(name) LIKE '%' || :b || '%'
            OR lower(name) LIKE '%' || :c || '%'
            OR lower(name) LIKE '%' || :raw || '%')
        ORDER BY added DESC LIMIT :limit
        """,
    )
    /**
     * name is lowercased before comparing but the spellings are not, so they must be passed in
     * lowercase. A % or _ inside a spelling acts as a LIKE wildcard.
     */
    fun searchKind(
        kind: String,
        a: String,
        b: String,
        c: String,
        raw: String,
        limit: Int,
    ): Flow<List<ItemEntity>>

    // — plot text, for a word query —
    @Query("SELECT `key` FROM details WHERE plot LIKE '%' || :word || '%'")
    suspend fun plotKeys(word: String): List<String>

    /**
     * Details and vectors stay. dropVectorsOfRemovedTitles later removes vectors whose title is
     * gone.
     */
    @Query("DELETE FROM items WHERE kind = :kind")
    suspend fun clearItems(kind: String)

    @Query("DELETE FROM items")
    suspend fun clearAllItems()

    @Query("DELETE FROM categories")
    suspend fun clearAllCategories()

    @Query("DELETE FROM details")
    suspend fun clearDetails()

    @Query("DELETE FROM progress")
    suspend fun clearProgress()

    @Query("DELETE FROM progress WHERE `key` = :key")
    suspend fun deleteProgress(key: String)

    @Query("DELETE FROM favorites WHERE `key` = :key")
    suspend fun deleteFavorite(key: String)

    @Query("DELETE FROM favorites")
    suspend fun clearFavorites()

    @Query("SELECT COUNT(*) FROM items WHERE NOT hidden")
    @SkipQueryVerification
    fun titleCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM details")
    @SkipQueryVerification
    fun detailCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM favorites WHERE `key` = :key")
    @SkipQueryVerification
    fun favoriteCount(key: String): Flow<Int>

    // — vectors —
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVectors(rows: List<VectorEntity>)

    @Query("SELECT `key`, `vector`, scale FROM vectors WHERE model = :model")
    suspend fun vectors(model: Int): List<VectorRow>

    @Query("SELECT COUNT(*) FROM vectors WHERE model = :model")
    @SkipQueryVerification
    fun understoodCount(model: Int): Flow<Int>

    @Query("DELETE FROM vectors")
    suspend fun clearVectors()

    /**
     * Keeps only the vectors made by this model number.
     */
    @Query("DELETE FROM vectors WHERE model != :model")
    suspend fun dropOtherModels(model: Int)

    /**
     * Vectors only mean anything for a title something still lists; drops the
     * ones whose title is gone.
     */
    @Query(
        """
        DELETE FROM vectors
        WHERE `key` NOT IN (SELECT kind || ':' || id FROM items)
        """,
    )
    /**
     * Vector keys must keep the kind:id form used here, or every vector would be deleted.
     */
    suspend fun dropVectorsOfRemovedTitles()

    /**
     * Titles without a vector for this model yet, priority ids first.
     */
    @Query(
        """
        SELECT i.`key`, i.kind, i.name, i.categoryId, d.genre, COALESCE(d.plot, i.plot) AS plot, d.`cast`, d.director
        FROM items i LEFT JOIN details d ON d.`key` = (i.kind || ':' || i.id)
        WHERE i.openUrl IS NOT NULL
          AND NOT EXISTS (SELECT 1 FROM vectors v WHERE v.key = (i.kind || ':' || i.id) AND v.model = :model)
        ORDER BY (i.categoryId IN (:priority)) DESC, i.added DESC
        LIMIT :limit
        """,
    )
    /**
     * A title leaves this list once a vector for the model is stored, so repeated calls work
     * through the backlog at most limit rows at a time.
     */
    suspend fun titlesToUnderstand(
        model: Int,
        priority: List<String>,
        limit: Int,
    ): List<EmbedSource>

    // Key of the first title with this name, of any kind.
    @Query("SELECT kind || ':' || id FROM items WHERE name = :title COLLATE NOCASE LIMIT 1")
    suspend fun seriesKeyByTitle(title: String): String?

    // — favorites —
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFavorite(row: FavoriteEntity)

    // — progress —
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(row: ProgressEntity)
}
