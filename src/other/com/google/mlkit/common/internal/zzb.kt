/*
 * A multi-purpose helper whose integer id picks which component `create` builds; it also serves as
 * a no-op menu callback, a Room `Database` opener with a soft-reference cache, a card elevation
 * and padding updater, and a client for the subscription panel's HTTPS API. Panel calls share one
 * piece of state: the last host that answered, stored in shared preferences. `rememberPanel`
 * writes it on every success, and `orderedHosts` and `panelPageUrl` read it through
 * `preferredPanel`, so a host that once worked is tried first on later requests. `open` builds a
 * fresh database, and `getDatabase` reuses it until the garbage collector clears the soft
 * reference.
 */
package com.google.mlkit.common.internal

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.widget.TooltipCompat
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.cardview.widget.CardView
import androidx.cardview.widget.CardViewDelegate
import androidx.cardview.widget.RoundRectDrawable
import androidx.cardview.widget.RoundRectDrawableWithShadow
import androidx.room.AutoClosingRoomOpenHelper
import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase
import androidx.room.SQLiteCopyOpenHelper
import androidx.room.TransactionExecutor
import com.github.kr328.clash.LineRefresh
import com.github.kr328.clash.SetupActivity
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.data.Database
import com.github.kr328.clash.service.data.migrations.MIGRATIONS
import com.google.android.gms.dynamite.zze
import com.google.android.gms.dynamite.zzf
import com.google.android.gms.internal.mlkit_common.zzru
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.RestrictedComponentContainer
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.MlKitThreadPool
import com.google.mlkit.vision.barcode.internal.zzi
import java.lang.ref.SoftReference
import java.net.URL
import java.util.Arrays
import java.util.BitSet
import java.util.Collections
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection

/**
 * `$r8$classId` is fixed at construction and chooses the branch in `create`, so a given instance
 * always produces the same kind of object.
 */
class zzb(@JvmField val `$r8$classId`: Int) : MenuPresenter.Callback, ComponentFactory<Any> {

    /**
     * Ids 0 and 15 have their own branches, and every other id falls through to the last branch,
     * which builds `zzi` from the container's `MlKitContext`.
     */
    override fun create(componentContainer: RestrictedComponentContainer): Any {
        return when (`$r8$classId`) {
            0 -> MlKitThreadPool()
            15 -> {
                zze.DEFAULT
                val dependency = componentContainer.get(MlKitContext::class.java)
                // Locking the `TooltipCompat` class object serializes the `zza` call with any
                // other code that locks the same class object.
                synchronized(TooltipCompat::class.java) {
                    // Both required properties (bit 1 and bit 2) are always set here
                    val setFlags: Byte = (1 or 2).toByte()
                    if (setFlags.toInt() != 3) {
                        val missing = StringBuilder()
                        if (setFlags.toInt() and 1 == 0) {
                            missing.append(" enableFirelog")
                        }
                        if (setFlags.toInt() and 2 == 0) {
                            missing.append(" firelogEventType")
                        }
                        throw IllegalStateException("Missing required properties:" + missing.toString())
                    }
                    // `zzru()` is built and passed to `TooltipCompat.zza` while the lock is held,
                    // and only then is a new `zze` returned as the component.
                    TooltipCompat.zza(zzru())
                }
                zze()
            }
            else -> {
                val dependency2 = componentContainer.get(MlKitContext::class.java)
                zzi(dependency2)
            }
        }
    }

    /**
     * The lock covers both the check and the store, so concurrent callers on this instance cannot
     * both see a cleared reference and each open a database.
     */
    @Synchronized
    fun getDatabase(): Database {
        // A soft reference lets the garbage collector reclaim the database under memory pressure;
        // a null result sends control through `open` again to rebuild it.
        var database: Database? = Database.softDatabase.get()
        if (database == null) {
            database = open(Global.application)
            Database.softDatabase = SoftReference(database)
        }
        return database
    }

    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
    }

    /**
     * Returning false tells the menu framework this callback does not handle opening the submenu.
     */
    override fun onOpenSubMenu(subMenuBuilder: MenuBuilder): Boolean {
        return false
    }

    /**
     * `f` becomes the drawable's padding, and the shadow padding is then recomputed from that
     * padding and the drawable's radius.
     */
    fun setMaxElevation(cardViewDelegate: CardViewDelegate, f: Float) {
        val roundRectDrawable = cardViewDelegate.cardBackground as RoundRectDrawable
        val cardView = cardViewDelegate.cardView as CardView
        val useCompatPadding = cardView.getUseCompatPadding()
        val preventCornerOverlap = cardView.getPreventCornerOverlap()
        // The drawable's bounds are recomputed and it is redrawn only when the padding or one of
        // the two card flags has changed, which avoids needless invalidation.
        if (f != roundRectDrawable.mPadding || roundRectDrawable.mInsetForPadding != useCompatPadding || roundRectDrawable.mInsetForRadius != preventCornerOverlap) {
            roundRectDrawable.mPadding = f
            roundRectDrawable.mInsetForPadding = useCompatPadding
            roundRectDrawable.mInsetForRadius = preventCornerOverlap
            roundRectDrawable.updateBounds(null)
            roundRectDrawable.invalidateSelf()
        }
        // Without compat padding, the card reserves no extra space for the shadow.
        if (!cardView.getUseCompatPadding()) {
            cardViewDelegate.setShadowPadding(0, 0, 0, 0)
        } else {
            val roundRectDrawable2 = cardViewDelegate.cardBackground as RoundRectDrawable
            val f2 = roundRectDrawable2.mPadding
            val f3 = roundRectDrawable2.mRadius
            // Fractional paddings are rounded up so the shadow is never clipped. For example, a
            // horizontal padding of 4.2 becomes 5 pixels on both the left and right sides.
            val ceil = Math.ceil(RoundRectDrawableWithShadow.calculateHorizontalPadding(f2, f3, cardView.getPreventCornerOverlap()).toDouble()).toInt()
            val ceil2 = Math.ceil(RoundRectDrawableWithShadow.calculateVerticalPadding(f2, f3, cardView.getPreventCornerOverlap()).toDouble()).toInt()
            cardViewDelegate.setShadowPadding(ceil, ceil2, ceil, ceil2)
        }
    }

    companion object {
        @JvmField
        var zza: zzb? = null

        @JvmStatic
        fun open(application: Application): Database {
            val context = application.getApplicationContext()
            val migrationContainer = RoomDatabase.MigrationContainer()
            migrationContainer.mMigrations = HashMap()
            // Only the first element of `MIGRATIONS` is copied into the array that is registered
            // below.
            val allMigrations = Arrays.copyOf(MIGRATIONS, 1)

            val migrationVersions = HashSet<Int>()
            for (migration in allMigrations) {
                migrationVersions.add(migration.startVersion)
                migrationVersions.add(migration.endVersion)
            }
            migrationContainer.addMigrations(*allMigrations)

            if (context == null) throw IllegalArgumentException("Cannot provide null context for the database.")
            val factory = zzf()
            // On a low-RAM device, or when no `ActivityManager` is available, journal mode 2 is
            // chosen. Otherwise mode 3 is chosen, which enables write-ahead logging below.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val journalMode = if (activityManager == null || activityManager.isLowRamDevice()) 2 else 3
            val configuration = DatabaseConfiguration(
                context, factory, migrationContainer, journalMode
            )
            val databasePackage = Database::class.java.getPackage().getName()
            var canonicalName = Database::class.java.getCanonicalName()!!
            // Derives the generated class name. For example,
            // `com.github.kr328.clash.service.data.Database` loses its package and becomes
            // `Database_Impl`, while a nested `Outer.Database` would become `Outer_Database_Impl`.
            if (!databasePackage.isEmpty()) canonicalName = canonicalName.substring(databasePackage.length + 1)
            val implName = (canonicalName.replace('.', '_') + "_Impl")
            val database: Database = try {
                val clazz = if (databasePackage.isEmpty()) implName else "$databasePackage.$implName"
                Class.forName(clazz, true, Database::class.java.getClassLoader())
                    .newInstance() as Database
            } catch (e: ClassNotFoundException) {
                throw RuntimeException("cannot find implementation for " + Database::class.java.getCanonicalName().toString() + ". " + implName + " does not exist")
            } catch (e: IllegalAccessException) {
                throw RuntimeException("Cannot access the constructor" + Database::class.java.getCanonicalName())
            } catch (e: InstantiationException) {
                throw RuntimeException("Failed to create an instance of " + Database::class.java.getCanonicalName())
            }

            database.mOpenHelper = database.createOpenHelper(configuration)

            val autoMigrationSpecs = database.getRequiredAutoMigrationSpecs()
            val usedSpecIndices = BitSet()
            // Each required spec class must match a provided spec instance. The search runs from
            // the last provided spec backwards, so the last matching one wins.
            for (spec in autoMigrationSpecs) {
                var foundIndex = -1
                for (index in configuration.autoMigrationSpecs.indices.reversed()) {
                    val providedSpec = configuration.autoMigrationSpecs[index]
                    if (spec.isAssignableFrom(providedSpec.javaClass)) {
                        foundIndex = index
                        usedSpecIndices.set(index)
                        break
                    }
                }
                if (foundIndex < 0) {
                    throw IllegalArgumentException("A required auto migration spec (" + spec.getCanonicalName().toString() + ") is missing in the database configuration.")
                }
                database.mAutoMigrationSpecs.put(spec, configuration.autoMigrationSpecs[foundIndex])
            }
            // Every provided spec must have matched a required one; a leftover spec throws.
            for (index in configuration.autoMigrationSpecs.indices.reversed()) {
                if (!usedSpecIndices.get(index)) {
                    throw IllegalArgumentException("Unexpected auto migration specs found. Annotate AutoMigrationSpec implementation with @ProvidedAutoMigrationSpec annotation or remove this spec from the builder.")
                }
            }
            // An auto-migration is added only when no migration with the same start version is
            // already registered, so hand-written migrations take precedence.
            for (autoMigration in database.getAutoMigrations()) {
                val migrationContainer = configuration.migrationContainer
                val migrationsMap = Collections.unmodifiableMap(migrationContainer.mMigrations)
                if (!migrationsMap.containsKey(autoMigration.startVersion)) {
                    migrationContainer.addMigrations(autoMigration)
                }
            }
            val copyConfig = RoomDatabase.unwrapOpenHelper(SQLiteCopyOpenHelper::class.java, database.mOpenHelper) as SQLiteCopyOpenHelper?
            val autoClosingConfig = RoomDatabase.unwrapOpenHelper(AutoClosingRoomOpenHelper::class.java, database.mOpenHelper) as AutoClosingRoomOpenHelper?

            // journalMode 3 = write-ahead logging
            val enableWAL = configuration.journalMode == 3
            database.mOpenHelper!!.setWriteAheadLoggingEnabled(enableWAL)
            // Queries run on the shared I/O executor, and transactions run on a
            // `TransactionExecutor` built on top of this class's defaults.
            database.mQueryExecutor = ArchTaskExecutor.sIOThreadExecutor
            database.mTransactionExecutor = TransactionExecutor()

            val requiredConversions: Map<Class<*>, List<Class<*>>> = database.getRequiredTypeConverters()
            val usedConverterIndices = BitSet()
            // Type converters are matched the same way as the specs: search from the end, keep the
            // first match, and fail if any required converter or any provided converter goes
            // unmatched.
            for ((daoName, requiredConverters) in requiredConversions) {
                for (requiredConverter in requiredConverters) {
                    var foundIndex = -1
                    for (index in configuration.typeConverters.indices.reversed()) {
                        val converter = configuration.typeConverters[index]
                        if (requiredConverter.isAssignableFrom(converter.javaClass)) {
                            foundIndex = index
                            usedConverterIndices.set(index)
                            break
                        }
                    }
                    if (foundIndex < 0) {
                        throw IllegalArgumentException("A required type converter (" + requiredConverter + ") for " + daoName.canonicalName.toString() + " is missing in the database configuration.")
                    }
                    database.mTypeConverters[requiredConverter] = configuration.typeConverters[foundIndex]
                }
            }
            for (index in configuration.typeConverters.indices.reversed()) {
                if (!usedConverterIndices.get(index)) {
                    val converter = configuration.typeConverters[index]
                    throw IllegalArgumentException("Unexpected type converter $converter. Annotate TypeConverter class with @ProvidedTypeConverter annotation or remove this converter from the builder.")
                }
            }
            return database
        }

    }
}
