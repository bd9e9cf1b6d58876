package norlator.mobile.wub.de.apothekeelixier.ui.start.usecase

import io.reactivex.Completable
import norlator.mobile.wub.de.apothekeelixier.migration.AvoDatabaseMigrator
import javax.inject.Inject

/**
 * Moves the drugs and interaction checks of the old AVO app into this app's repositories and then
 * deletes the old database. Unscheduled: callers choose the threads.
 */
class MigrateAvoUseCase @Inject constructor(private val migrator: AvoDatabaseMigrator) {

    /** True while the old AVO database is still on the device. */
    fun isMigrationRequired(): Boolean = migrator.isOldAvoDbPresent()

    fun start(): Completable = Completable.defer {
        if (!migrator.isOldAvoDbPresent()) {
            Completable.complete()
        } else {
            Completable.fromAction { migrator.resetRepositories() }
                .andThen(Completable.defer { migrator.migrateDrugs().ignoreElement() })
                .andThen(Completable.defer { migrator.migrateInteractions().ignoreElement() })
                .andThen(Completable.fromAction { migrator.deleteOldAvoDbFile() })
        }
    }
}
