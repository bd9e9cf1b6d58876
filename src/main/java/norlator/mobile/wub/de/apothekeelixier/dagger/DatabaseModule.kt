/*
 * Builds the local storage layer on one ORMLite helper. The helper is a singleton, each DAO is
 * read from it on request, and stores and managers are built from those DAOs; DrugManager and
 * InteractionManager also take the Retrofit services of NetworkModule. Stores and managers are
 * singletons, so every consumer shares their state, while the two migrators are unscoped and built
 * anew each time they are injected. The Cart, Order, LeafletHistory and Reminder DAOs are fetched
 * inline and are not bindings of their own.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger

import android.app.Application
import com.j256.ormlite.dao.Dao
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.domain.migration.DrugDataMigration
import norlator.mobile.wub.de.apothekeelixier.migration.AvoDatabaseMigrator
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.endpoints.DrugService
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManager
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.business.InteractionManagerImpl
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionEntry
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.domain.InteractionItem
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.endpoints.InteractionService
import norlator.mobile.wub.de.apothekeelixier.modules.interaction.persistence.InteractionRepository
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.business.LeafletsHistoryManager
import norlator.mobile.wub.de.apothekeelixier.modules.leaflets.domain.LeafletHistory
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import javax.inject.Singleton

/** The app's database, its DAOs and the stores and managers built on them. */
@Module
object DatabaseModule {

    /**
     * A singleton, so every DAO below comes from one open helper and its one connection source;
     * the Application is the context it opens the database with.
     */
    @Provides
    @Singleton
    fun databaseHelper(application: Application): AppDatabaseHelper = AppDatabaseHelper(application)

    /**
     * The DAO providers are unscoped, so each injection calls getDao again. Its type arguments
     * come from the declared return type, which fixes the id type: Long here, String for Drug and
     * DrugDetails.
     */
    @Provides
    fun itemDao(helper: AppDatabaseHelper): Dao<Item, Long> = helper.getDao(Item::class.java)

    @Provides
    fun drugDao(helper: AppDatabaseHelper): Dao<Drug, String> = helper.getDao(Drug::class.java)

    @Provides
    fun drugDetailsDao(helper: AppDatabaseHelper): Dao<DrugDetails, String> = helper.getDao(DrugDetails::class.java)

    @Provides
    fun photoDao(helper: AppDatabaseHelper): Dao<Photo, Long> = helper.getDao(Photo::class.java)

    @Provides
    fun interactionEntryDao(helper: AppDatabaseHelper): Dao<InteractionEntry, Long> =
        helper.getDao(InteractionEntry::class.java)

    @Provides
    fun interactionItemDao(helper: AppDatabaseHelper): Dao<InteractionItem, Long> =
        helper.getDao(InteractionItem::class.java)

    /**
     * ItemStore joins the item, drug, details and photo tables. As a singleton it is the one
     * instance that DrugManager, both migrators and any other consumer share.
     */
    @Provides
    @Singleton
    fun itemStore(
        itemDao: Dao<Item, Long>,
        drugDao: Dao<Drug, String>,
        drugDetailsDao: Dao<DrugDetails, String>,
        photoDao: Dao<Photo, Long>
    ): ItemStore = ItemStore(itemDao, drugDao, drugDetailsDao, photoDao)

    /**
     * A singleton over the interaction entry and item DAOs, shared by InteractionManager and
     * AvoDatabaseMigrator.
     */
    @Provides
    @Singleton
    fun interactionRepository(
        entryDao: Dao<InteractionEntry, Long>,
        itemDao: Dao<InteractionItem, Long>
    ): InteractionRepository = InteractionRepository(entryDao, itemDao)

    /**
     * The cart and order DAOs are fetched inline here and are not bindings of this module.
     */
    @Provides
    @Singleton
    fun preorderManager(helper: AppDatabaseHelper): PreorderManager =
        PreorderManager(helper.getDao(Cart::class.java), helper.getDao(Order::class.java))

    @Provides
    @Singleton
    fun leafletsHistoryManager(helper: AppDatabaseHelper): LeafletsHistoryManager =
        LeafletsHistoryManager(helper.getDao(LeafletHistory::class.java))

    /**
     * DrugManager takes DrugService from NetworkModule for remote data and ItemStore for local
     * rows. This module therefore only resolves inside a component that also has NetworkModule.
     */
    @Provides
    @Singleton
    fun drugManager(drugService: DrugService, itemStore: ItemStore): DrugManager = DrugManager(drugService, itemStore)

    /**
     * Bound to InteractionManagerImpl as a singleton. Consumers see only the InteractionManager
     * interface, so swapping the implementation is a change here alone.
     */
    @Provides
    @Singleton
    fun interactionManager(
        interactionService: InteractionService,
        interactionRepository: InteractionRepository,
        application: Application
    ): InteractionManager = InteractionManagerImpl(interactionService, interactionRepository, application)

    /**
     * Unscoped, so each injection builds a new migrator, though the stores and managers it is
     * given are the shared singletons.
     */
    @Provides
    fun avoDatabaseMigrator(
        application: Application,
        interactionRepository: InteractionRepository,
        itemStore: ItemStore,
        interactionManager: InteractionManager,
        drugManager: DrugManager
    ): AvoDatabaseMigrator = AvoDatabaseMigrator(application, interactionRepository, itemStore, interactionManager, drugManager)

    /** The migration of the app's older drug and interaction tables. */
    @Provides
    fun drugDataMigration(
        helper: AppDatabaseHelper,
        itemDao: Dao<Item, Long>,
        drugDao: Dao<Drug, String>,
        drugManager: DrugManager,
        interactionEntryDao: Dao<InteractionEntry, Long>,
        interactionItemDao: Dao<InteractionItem, Long>,
        interactionService: InteractionService,
        application: Application
    ): DrugDataMigration = DrugDataMigration(
        itemDao,
        drugDao,
        helper.getDao(Reminder::class.java),
        drugManager,
        interactionEntryDao,
        interactionItemDao,
        interactionService,
        application
    )
}
