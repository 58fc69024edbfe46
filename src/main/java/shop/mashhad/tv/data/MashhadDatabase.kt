package shop.mashhad.tv.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** The app's one Room database: catalog, details, favorites, progress and vectors. */
@Database(
    entities = [
        CategoryEntity::class, ItemEntity::class, ItemFts::class, DetailEntity::class,
        FavoriteEntity::class, ProgressEntity::class, VectorEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class MashhadDatabase : RoomDatabase() {
    abstract fun catalog(): CatalogDao
}

fun openDatabase(context: Context): MashhadDatabase =
    Room.databaseBuilder(context, MashhadDatabase::class.java, "mashhad.db").build()
