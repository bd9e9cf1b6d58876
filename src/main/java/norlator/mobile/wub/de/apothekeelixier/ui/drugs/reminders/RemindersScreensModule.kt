/*
 * A Dagger module that generates an Android injector for each reminder screen and dialog and for
 * the medication plan fragment, so dagger.android can inject them. The companion builds
 * ItemTitleProvider and DrugSubtitleExtractor from the Context in the graph. These providers are
 * unscoped, so each injection point gets its own instance.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleExtractor
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.dayplan.DayPlanFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.ReminderPickerDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.ReminderPickerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.RemindersDialogPicker
import norlator.mobile.wub.de.apothekeelixier.ui.medplan.MedPlanFragment

/** The reminder screens' and the medication plan's injectors, with the list and cart helpers they take from the activity. */
@Module
abstract class RemindersScreensModule {

    @ContributesAndroidInjector
    abstract fun remindersListFragment(): RemindersListFragment

    @ContributesAndroidInjector
    abstract fun dayPlanFragment(): DayPlanFragment

    @ContributesAndroidInjector
    abstract fun remindersFragment(): RemindersFragment

    @ContributesAndroidInjector
    abstract fun medPlanFragment(): MedPlanFragment

    @ContributesAndroidInjector
    abstract fun reminderPickerFragment(): ReminderPickerFragment

    @ContributesAndroidInjector
    abstract fun reminderPickerDialog(): ReminderPickerDialog

    @ContributesAndroidInjector
    abstract fun remindersDialogPicker(): RemindersDialogPicker

    companion object {

        /**
         * This needs a Context binding in the component that includes the module.
         */
        @Provides
        fun itemTitleProvider(context: Context) = ItemTitleProvider(context)

        @Provides
        fun drugSubtitleExtractor(context: Context) = DrugSubtitleExtractor(context)
    }
}
