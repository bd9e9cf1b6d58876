/*
 * Wires the reminder planner for Dagger. Four view models go into the ViewModel map by class, the
 * reminder service gets an Android injector, and the companion's providers build everything else
 * from the two ORMLite DAOs upward. Data runs from AppDatabaseHelper through the Reminder and
 * DrugInventoryItem DAOs into the repository, inventory and use cases. Scheduler, calendar sync
 * and alarm meet in ReminderCalendarUpdate, which the save and delete use cases take. None of
 * these providers is scoped, so every injection builds new instances; ItemTitleProvider,
 * CalendarIdRetriever and ContentValuesConverter are built inline rather than injected.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.planner

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.ViewModel
import com.j256.ormlite.dao.Dao
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.notifications.AdjustNotificationsUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.notifications.LowStockNotifier
import norlator.mobile.wub.de.apothekeelixier.domain.druginventory.usecases.DrugInventory
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.DeleteDrugInventoryUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.ReminderCalendarUpdate
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.ReminderInventoryUpdate
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.SaveDrugInventoryUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.druginventory.domain.DrugInventoryItem
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderAlarm
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderBundler
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderRepository
import norlator.mobile.wub.de.apothekeelixier.modules.planner.business.ReminderScheduler
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications.CalendarIdRetriever
import norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications.CalendarReminderSync
import norlator.mobile.wub.de.apothekeelixier.modules.planner.notifications.ContentValuesConverter
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase.ReminderExistenceForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.DosageFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.LocalDateNowProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderNotifier
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderPickerFactory
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderPreferences
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersMenu
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.RemindersRootViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.DayPlanViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersListItemsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.GetAllRemindersUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.list.DrugListLoader
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.SaveItemAsPendingReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.DeleteReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.GetDrugInventoryByPznUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.GetReminderForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.usecase.SaveReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.ForegroundService
import norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanViewModel

/**
 * Reminders, their schedule and calendar, their notifications and the drug inventory: DAOs, use cases, view models
 * and the reminder service's injector.
 */
@Module
abstract class PlannerModule {

    @Binds
    @IntoMap
    @ViewModelKey(RemindersRootViewModel::class)
    abstract fun remindersRootViewModel(viewModel: RemindersRootViewModel): ViewModel

    /**
     * A second binding under the same ViewModelKey would make Dagger fail with a duplicate map
     * key.
     */
    @Binds
    @IntoMap
    @ViewModelKey(RemindersListViewModel::class)
    abstract fun remindersListViewModel(viewModel: RemindersListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(DayPlanViewModel::class)
    abstract fun dayPlanViewModel(viewModel: DayPlanViewModel): ViewModel

    /**
     * MedPlanViewModel belongs to the medplan package but is bound here, so a component without
     * this module has no map entry for it.
     */
    @Binds
    @IntoMap
    @ViewModelKey(MedPlanViewModel::class)
    abstract fun medPlanViewModel(viewModel: MedPlanViewModel): ViewModel

    /**
     * Generates a subcomponent and injector for ForegroundService, the service that
     * ReminderAlarm's pending intent starts.
     */
    @ContributesAndroidInjector
    abstract fun foregroundService(): ForegroundService

    companion object {

        /**
         * The Reminder DAO is keyed by a Long id, and every reminder use case below takes it, so
         * changing its key type changes each of them.
         */
        @Provides
        fun reminderDao(helper: AppDatabaseHelper): Dao<Reminder, Long> = helper.getDao(Reminder::class.java)

        /**
         * The inventory DAO has a String id; DrugInventory and the save, delete and by-PZN use
         * cases share this type.
         */
        @Provides
        fun drugInventoryDao(helper: AppDatabaseHelper): Dao<DrugInventoryItem, String> =
            helper.getDao(DrugInventoryItem::class.java)

        @Provides
        fun reminderRepository(dao: Dao<Reminder, Long>) = ReminderRepository(dao)

        @Provides
        fun drugInventory(dao: Dao<DrugInventoryItem, String>) = DrugInventory(dao)

        /**
         * ReminderAlarm builds its seven-day schedule through this scheduler, which reads
         * reminders from the repository and stock from DrugInventory.
         */
        @Provides
        fun reminderScheduler(drugInventory: DrugInventory, repository: ReminderRepository) =
            ReminderScheduler(drugInventory, repository)

        /**
         * ContentValuesConverter tags each event row with the application's package name.
         * CalendarIdRetriever returns -1 when there is no visible writable calendar or no
         * permission.
         */
        @Provides
        fun calendarReminderSync(app: Application) = CalendarReminderSync(
            app,
            app.contentResolver,
            app.packageName,
            CalendarIdRetriever(app.contentResolver),
            ContentValuesConverter(app.packageName)
        )

        /**
         * The alarm service is cast from getSystemService. The bundler puts the due reminders into
         * the extras that ForegroundService receives.
         */
        @Provides
        fun reminderAlarm(app: Application, scheduler: ReminderScheduler, bundler: ReminderBundler) = ReminderAlarm(
            app,
            app.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
            scheduler,
            bundler,
            ItemTitleProvider(app)
        )

        /**
         * SaveReminderUseCase and DeleteReminderUseCase both take this combination of scheduler,
         * calendar sync and alarm.
         */
        @Provides
        fun reminderCalendarUpdate(scheduler: ReminderScheduler, sync: CalendarReminderSync, alarm: ReminderAlarm) =
            ReminderCalendarUpdate(scheduler, sync, alarm)

        @Provides
        fun saveDrugInventoryUseCase(dao: Dao<DrugInventoryItem, String>) = SaveDrugInventoryUseCase(dao)

        @Provides
        fun deleteDrugInventoryUseCase(dao: Dao<DrugInventoryItem, String>) = DeleteDrugInventoryUseCase(dao)

        /**
         * Combines saving and deleting inventory rows, each built on the same inventory DAO type.
         */
        @Provides
        fun reminderInventoryUpdate(save: SaveDrugInventoryUseCase, delete: DeleteDrugInventoryUseCase) =
            ReminderInventoryUpdate(save, delete)

        @Provides
        fun getDrugInventoryByPznUseCase(dao: Dao<DrugInventoryItem, String>) = GetDrugInventoryByPznUseCase(dao)

        /**
         * ReminderViewModel takes this use case and the existence check below, both reading the
         * reminder DAO.
         */
        @Provides
        fun getReminderForItemUseCase(dao: Dao<Reminder, Long>) = GetReminderForItemUseCase(dao)

        @Provides
        fun reminderExistenceForItemUseCase(dao: Dao<Reminder, Long>) = ReminderExistenceForItemUseCase(dao)

        @Provides
        fun getAllRemindersUseCase(dao: Dao<Reminder, Long>) = GetAllRemindersUseCase(dao)

        @Provides
        fun drugListLoader(getAllRemindersUseCase: GetAllRemindersUseCase) = DrugListLoader(getAllRemindersUseCase)

        /**
         * GetAllRemindersUseCase arrives twice, directly and inside DrugListLoader; since it is
         * unscoped, these are two separate instances.
         */
        @Provides
        fun getAllRemindersListItemsUseCase(getAllRemindersUseCase: GetAllRemindersUseCase, drugListLoader: DrugListLoader) =
            GetAllRemindersListItemsUseCase(getAllRemindersUseCase, drugListLoader)

        /**
         * Receives the reminder DAO, ItemStore, and both the inventory and calendar updates;
         * ItemStore must be bound in the component.
         */
        @Provides
        fun saveReminderUseCase(
            dao: Dao<Reminder, Long>,
            itemStore: ItemStore,
            inventoryUpdate: ReminderInventoryUpdate,
            calendarUpdate: ReminderCalendarUpdate
        ) = SaveReminderUseCase(dao, itemStore, inventoryUpdate, calendarUpdate)

        /**
         * Deleting needs the calendar update but not the inventory update.
         */
        @Provides
        fun deleteReminderUseCase(dao: Dao<Reminder, Long>, calendarUpdate: ReminderCalendarUpdate) =
            DeleteReminderUseCase(dao, calendarUpdate)

        /**
         * Takes no DAO, only ItemStore and ReminderPreferences.
         */
        @Provides
        fun saveItemAsPendingReminderUseCase(itemStore: ItemStore, preferences: ReminderPreferences) =
            SaveItemAsPendingReminderUseCase(itemStore, preferences)

        /**
         * Because this takes ReminderAlarm, building it also builds the scheduler, repository,
         * DrugInventory and their DAOs.
         */
        @Provides
        fun adjustNotificationsUseCase(
            drugInventory: DrugInventory,
            saveDrugInventoryUseCase: SaveDrugInventoryUseCase,
            itemStore: ItemStore,
            reminderAlarm: ReminderAlarm
        ) = AdjustNotificationsUseCase(drugInventory, saveDrugInventoryUseCase, itemStore, reminderAlarm)

        /**
         * LowStockNotifier and ReminderNotifier both receive a NotificationManager from this
         * provider.
         */
        @Provides
        fun notificationManager(app: Application) = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        @Provides
        fun lowStockNotifier(notificationManager: NotificationManager, adjustNotificationsUseCase: AdjustNotificationsUseCase) =
            LowStockNotifier(notificationManager, adjustNotificationsUseCase)

        /**
         * Injecting ReminderNotifier builds LowStockNotifier and, through
         * AdjustNotificationsUseCase, the whole alarm chain.
         */
        @Provides
        fun reminderNotifier(lowStockNotifier: LowStockNotifier, notificationManager: NotificationManager) =
            ReminderNotifier(lowStockNotifier, notificationManager)

        @Provides
        fun dosageFormatter(app: Application) = DosageFormatter(app)

        /**
         * An anonymous object that relies only on whatever defaults RemindersMenu declares; each
         * injection gets a fresh one.
         */
        @Provides
        fun remindersMenu(): RemindersMenu = object : RemindersMenu {}

        /**
         * DeviceType must be bound in the component for this factory to be built.
         */
        @Provides
        fun reminderPickerFactory(deviceType: DeviceType) = ReminderPickerFactory(deviceType)

        @Provides
        @IntoMap
        @ViewModelKey(ReminderViewModel::class)
        fun reminderViewModel(
            saveReminderUseCase: SaveReminderUseCase,
            getDrugInventoryByPznUseCase: GetDrugInventoryByPznUseCase,
            deleteReminderUseCase: DeleteReminderUseCase,
            getReminderForItemUseCase: GetReminderForItemUseCase,
            reminderExistenceForItemUseCase: ReminderExistenceForItemUseCase,
            dosageFormatter: DosageFormatter,
            trackingManager: TrackingManager,
            localDateNowProvider: LocalDateNowProvider
        ): ViewModel = ReminderViewModel(
            saveReminderUseCase,
            getDrugInventoryByPznUseCase,
            deleteReminderUseCase,
            getReminderForItemUseCase,
            reminderExistenceForItemUseCase,
            dosageFormatter,
            trackingManager,
            localDateNowProvider
        )
    }
}
