/*
 * OrmLite helper for the kiosk database, holding a single table of IssueDescriptor rows keyed by a
 * String id. Creation and upgrade both only make sure that the table exists.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import javax.inject.Inject
import javax.inject.Singleton

/** The kiosk's own database: the issues seen so far, with their shown and downloaded flags. */
@Singleton
class IssueDatabase @Inject constructor(application: Application) :
    OrmLiteSqliteOpenHelper(application, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Built on first access; Kotlin's default lazy is synchronized, so the DAO is created once.
     */
    val issueDescriptors: Dao<IssueDescriptor, String> by lazy { getDao<Dao<IssueDescriptor, String>, IssueDescriptor>(IssueDescriptor::class.java) }

    override fun onCreate(database: SQLiteDatabase, connectionSource: ConnectionSource) {
        TableUtils.createTableIfNotExists(connectionSource, IssueDescriptor::class.java)
    }

    /**
     * Only creates the table when it is missing; existing rows and columns stay as they are. With
     * DATABASE_VERSION 1, this runs only once the version is raised.
     */
    override fun onUpgrade(database: SQLiteDatabase, connectionSource: ConnectionSource, oldVersion: Int, newVersion: Int) {
        TableUtils.createTableIfNotExists(connectionSource, IssueDescriptor::class.java)
    }

    companion object {
        private const val DATABASE_NAME = "norlator.db"
        private const val DATABASE_VERSION = 1
    }
}
