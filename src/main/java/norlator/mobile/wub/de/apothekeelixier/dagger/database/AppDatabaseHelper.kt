/*
 * Opens the app's ORMLite SQLite database and makes sure a table exists for each stored class in
 * TABLES. Fresh installs create the tables in onCreate. onUpgrade repeats the same step when
 * DATABASE_VERSION rises, adding missing tables and leaving existing ones and their rows
 * untouched.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionItem
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order

/** The app's own database: one table per stored class, created when missing. */
class AppDatabaseHelper(context: Context) :
    OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        createTables(connectionSource)
    }

    /**
     * The old and new version numbers are not used; every upgrade runs the same table check.
     */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        createTables(connectionSource)
    }

    private fun createTables(connectionSource: ConnectionSource) {
        // createTableIfNotExists makes this step repeatable: a table that already exists is
        // skipped, and its columns are not altered.
        TABLES.forEach { TableUtils.createTableIfNotExists(connectionSource, it) }
    }

    companion object {
        private const val DATABASE_NAME = "apotheke.db"
        /**
         * Adding a class to TABLES alone does not reach installed databases, because onCreate
         * never runs again there. Raising this from 1 to 2 makes SQLite call onUpgrade with 1 and
         * 2, which creates just the new table.
         */
        private const val DATABASE_VERSION = 1

        private val TABLES = listOf(
            Drug::class.java,
            DrugDetails::class.java,
            Photo::class.java,
            Item::class.java,
            InteractionEntry::class.java,
            InteractionItem::class.java,
            Reminder::class.java,
            DrugInventoryItem::class.java,
            LeafletHistory::class.java,
            Cart::class.java,
            Order::class.java
        )
    }
}
