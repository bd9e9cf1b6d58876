/*
 * Shows and edits the reminder for one item by binding a ReminderViewModel's LiveData to a
 * collapsing-toolbar screen that has two schedule modes: four part-of-day slots, or an
 * hour-by-hour plan. Clicks open picker dialogs that target this fragment with a request code.
 * Their results come back through onItemPicked, onDateSet, onPickingCompleted and onDelete, which
 * write into the view model, and the observers registered in onViewCreated then redraw the views.
 * Confirming first asks for calendar permissions and only then saves. Save and delete events go to
 * the Callback found by findCallback and close the host when it is ReminderDetailsActivity. View
 * lookups go through findCachedViewById, whose cache lives from onViewCreated until onDestroyView.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders

import androidx.core.view.isVisible
import android.app.Activity
import android.app.DatePickerDialog
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.getImageUrl
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Interval
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.persistence.ReminderConverter
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisibleOrInvisible
import norlator.mobile.wub.de.apothekeelixier.ui.customview.WubCollapsingToolbar
import norlator.mobile.wub.de.apothekeelixier.ui.dialogs.DatePickerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderViewModel.HourlyLocalTime
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.FancyPickerCallback
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.pickers.RemindersDialogPicker
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.io.File
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

/**
 * Implements three listener interfaces so dialogs can hand results back to it. Dates arrive in
 * onDateSet. The other two interfaces bring in onItemPicked, onCancel, onDelete and
 * onPickingCompleted, which receive the request code that the dialog was targeted with.
 */
class ReminderDetailsFragment : BaseFragment2(R.layout.fragment_reminder_details_parent), DatePickerDialog.OnDateSetListener, FancyPickerCallback, RemindersDialogPicker.Callback {

    /**
     * Maps a view id to the view found for it. It stays null until the first findCachedViewById
     * call creates it.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Read from the fragment arguments under the key that newInstance writes. It is used only
     * once, to seed the view model.
     */
    private val initialItem: Item by argument("KEY_ITEM")

    @Inject
    lateinit var titleExtractor: ItemTitleProvider

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var fancyPickerScreen: ReminderPickerFactory

    @Inject
    lateinit var animatedActionScreen: ActionDialogLauncher

    /**
     * Evaluated on first use, not at construction. When true, saving, deleting and toolbar
     * navigation finish the hosting activity.
     */
    private val isReminderActivity by lazy { context is ReminderDetailsActivity }

    /**
     * Both schedule views are inflated in onViewCreated and are swapped in and out of the pager by
     * the partOfADayReminder observer.
     */
    private lateinit var partOfDayView: View
    private lateinit var hourByHourView: View
    private lateinit var pluralHelper: DosageFormatter
    /**
     * The slot views are kept in the order morning, noon, evening, night. A slot's position here
     * is the index into viewModel.dailyIntervals and into the partsOfDay string array, and it is
     * the request code for that slot's picker.
     */
    private lateinit var partOfDayViewList: List<View>

    private lateinit var viewModel: ReminderViewModel

    /**
     * Set by setPeriodPicker so that onDateSet knows whether the answer is a start date or an end
     * date. It is never reset.
     */
    private var pendingRequestCode: Int? = null

    /**
     * Starts out already disposed, so the dispose calls in the save observer and in onDestroy do
     * nothing before the first save.
     */
    private var pendingSaveDisposable: Disposable = Disposables.disposed()

    /**
     * On phones only, the status bar is tinted with the theme's primary color.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (activity as? Activity)?.let {
            if (deviceType.isPhone()) {
                FragmentUtils.setStatusBarColor(it, themer.getPrimaryColor())
            }
        }
    }

    /**
     * The schedule views and the slot list are built before the view model is set up, because the
     * observers registered below write into them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val inflater = LayoutInflater.from(requireContext())
        // Both schedule layouts take the pager as parent for their layout params but are not
        // attached here. The partOfADayReminder observer puts one of them into the pager at a
        // time.
        partOfDayView = inflater.inflate(R.layout.inc_part_of_day_schedule, findCachedViewById(R.id.pager) as FrameLayout?, false)
        hourByHourView = inflater.inflate(R.layout.inc_hour_by_hour_schedule, findCachedViewById(R.id.pager) as FrameLayout?, false)

        // Each field of the hourly plan opens its own picker, whose result returns through
        // onItemPicked with that picker's request code.
        hourByHourView.findViewById<TextView>(R.id.hourly_select_start_hour).setOnClickListener { showFromPicker() }

        hourByHourView.findViewById<TextView>(R.id.hourly_select_end_hour).setOnClickListener { showUntilPicker() }

        hourByHourView.findViewById<TextView>(R.id.hourly_select_interval).setOnClickListener { showIntervalPicker() }

        hourByHourView.findViewById<TextView>(R.id.hourly_select_select_dosis).setOnClickListener { showDosagePicker() }

        partOfDayViewList = listOf(
                partOfDayView.findViewById<TextView>(R.id.interval_morining),
                partOfDayView.findViewById<TextView>(R.id.interval_noon),
                partOfDayView.findViewById<TextView>(R.id.interval_evening),
                partOfDayView.findViewById<TextView>(R.id.interval_night)
        )

        // Queues a requestLayout call to run after the current message, so the view gets one more
        // layout pass.
        view.post { view.requestLayout() }

        showLegalNotice()

        // Used by the observers below for hours, fractions and day counts, and by every picker
        // that formats plurals.
        pluralHelper = DosageFormatter(context!!)

        // region ViewModel
        viewModel = ViewModelProviders.of(this, viewModelFactory)[ReminderViewModel::class.java].apply {
            // The item is set before any observer is registered and before loadReminder runs.
            setItem(initialItem)

            // Tells the callback which item was saved, then shows the bell dialog. Any earlier
            // dialog subscription is disposed first, so only the latest one is kept. When the
            // dialog completes, the host activity is closed if there is one.
            savedReminder.observe(viewLifecycleOwner, Observer<Reminder> {
                findCallback()?.onReminderSaved(it!!.item!!)

                pendingSaveDisposable.dispose()
                pendingSaveDisposable = animatedActionScreen.showBellDialog(R.string.reminder_updated) { _ ->
                    handleHomeUpIfActivity()
                }
            })

            // Unlike saving, deleting shows no dialog. The callback is told, and the host activity
            // is closed at once.
            deletedReminder.observe(viewLifecycleOwner, Observer<Reminder> {
                findCallback()?.onReminderDeleted(it!!.item!!)

                handleHomeUpIfActivity()
            })

            canSave.observe(viewLifecycleOwner, Observer<Boolean> {
                (findCachedViewById(R.id.confirm_button) as AppCompatTextView).isEnabled = it!!
            })

            // The reminder switch is shown only for DRUG items. For any other type it becomes
            // invisible but keeps its space. The toolbar is set up again on every emission.
            item.observe(viewLifecycleOwner, Observer<Item> {
                view.findViewById<SwitchCompat>(R.id.reminder_switch).setVisibleOrInvisible(it.itemType == Item.ItemType.DRUG)
                setupToolbar(view, it!!)
            })

            // The confirm button reads "edit" when a reminder already exists and "save" otherwise.
            hasReminder.observe(viewLifecycleOwner, Observer<Boolean> {
                (findCachedViewById(R.id.confirm_button) as AppCompatTextView).setText(if (it!!) R.string.edit_reminder else R.string.save_reminder)
            })

            // Animates the swap inside the pager's parent, then replaces the pager content and
            // selects the matching tab: 0 for part of day, 1 for hourly. Selecting a different tab
            // fires the tab listener, which calls enablePartOfADay or disablePartOfADay for the
            // same mode. Selecting the tab that is already current only reaches onTabReselected,
            // which does nothing.
            partOfADayReminder.observe(viewLifecycleOwner, Observer<Boolean> {
                val pager = findCachedViewById(R.id.pager) as FrameLayout
                TransitionManager.beginDelayedTransition(pager.parent as ViewGroup)
                (findCachedViewById(R.id.pager) as FrameLayout).removeAllViews()
                (findCachedViewById(R.id.tabsLayout) as TabLayout).getTabAt(if (it) 0 else 1)!!.select()
                (findCachedViewById(R.id.pager) as FrameLayout).addView(if (it) partOfDayView else hourByHourView)
            })

            reminderExists.observe(viewLifecycleOwner, Observer<Boolean> {
                view.findViewById<TextView>(R.id.existing_reminder_text).setVisible(it)
            })

            // An Empty start shows "--". A set time shows LocalTime's text, for example "08:00",
            // because seconds that are zero are left out.
            hourlyStart.observe(viewLifecycleOwner, Observer<HourlyLocalTime> {
                hourByHourView.findViewById<TextView>(R.id.hourly_select_start_hour).text = when (it) {
                    is HourlyLocalTime.HourlyTime -> it.localTime.toString()
                    is HourlyLocalTime.Empty -> "--"
                }
            })

            hourlyEnd.observe(viewLifecycleOwner, Observer<HourlyLocalTime> {
                hourByHourView.findViewById<TextView>(R.id.hourly_select_end_hour).text = when (it) {
                    is HourlyLocalTime.HourlyTime -> it.localTime.toString()
                    is HourlyLocalTime.Empty -> "--"
                }
            })

            // A null amount clears the text.
            inventoryAmount.observe(viewLifecycleOwner, Observer<Int?> {
                view.findViewById<TextView>(R.id.package_picker_value).text = it?.toString()
            })

            // The interval is shown as a plural-aware hour count through formatHours.
            intervalInHours.observe(viewLifecycleOwner, Observer<Int> {
                hourByHourView.findViewById<TextView>(R.id.hourly_select_interval).text = pluralHelper.formatHours(it!!)
            })

            // A null dosage shows "--". onItemPicked stores a picked 0 as null, so 0 also ends up
            // here as "--".
            dosage.observe(viewLifecycleOwner, Observer<Float> {
                hourByHourView.findViewById<TextView>(R.id.hourly_select_select_dosis).text =
                        if (it != null) pluralHelper.formatFraction(it) else "--"
            })

            // A new start date rewrites the start field and the duration summary. The summary also
            // depends on the end date, so EndDateObserver refreshes it too.
            selectedDate.observe(viewLifecycleOwner, Observer<LocalDate> {
                updateDateFields(
                        date = it,
                        dateEditText = view.findViewById(R.id.begin_text),
                        layout = view.findViewById(R.id.begin_text_layout),
                        title = getString(R.string.reminder_taking_period_start_title),
                        emptyDateText = getString(R.string.reminder_taking_period_start_title_empty))
                refreshDurationSummary()
            })

            // The switch means "no end date", so it is checked whenever hasEndDate is not true,
            // and that includes null. setSwitchChecked detaches the listener while setting it, so
            // this update does not write back into hasEndDate.
            hasEndDate.observe(viewLifecycleOwner, Observer<Boolean> {
                setSwitchChecked(view.findViewById(R.id.uiRemindersNoEndDate), it != true)
            })

            // Inside apply, this is the view model, so the observer receives both the view model
            // and the fragment.
            endDate.observe(viewLifecycleOwner, EndDateObserver(this, this@ReminderDetailsFragment, view))

            // This is a second observer on dosage, separate from the text update, that re-checks
            // whether saving is allowed.
            dosage.observe(viewLifecycleOwner, Observer<Float> {
                updateCanSave()
            })

            // Every slot has its own LiveData. A filled slot marks its view as selected. Any
            // change rebuilds the summary lines of all four slots.
            dailyIntervals.forEachIndexed { index, live ->
                live.observe(viewLifecycleOwner, Observer<IntervalDaily> {
                    partOfDayViewList[index].isSelected = it != null
                    fillDailyIntervalSummaries()
                })
            }

            // The package amount title and value are visible only while amount tracking is
            // enabled.
            amountEnabled.observe(viewLifecycleOwner, Observer<Boolean> {
                arrayListOf(
                        findCachedViewById(R.id.package_picker_title) as TextView, findCachedViewById(R.id.package_picker_value) as TextView
                ).forEach { view -> view.setVisible(it) }

                // The reminder switch mirrors amountEnabled. Once the listener on that switch is
                // attached, this assignment also reaches setAmountEnabled.
                TransitionManager.beginDelayedTransition(findCachedViewById(R.id.main_layout) as ConstraintLayout)
                (findCachedViewById(R.id.reminder_switch) as SwitchCompat).isChecked = it
            })

            // The delete menu entry is shown only while a current reminder exists. The toolbar,
            // menu and item lookups are all null-tolerant.
            currentReminderLive.observe(viewLifecycleOwner, Observer<Reminder> {
                (findCachedViewById(R.id.toolbar) as Toolbar?)?.menu?.findItem(R.id.delete_reminder)?.isVisible = it != null
            })
        }

        // endregion

        // region UI
        partOfDayViewList.forEachIndexed { index, item -> item.setOnClickListener { showDailyPicker(index) } }

        (findCachedViewById(R.id.confirm_button) as AppCompatTextView).setOnClickListener { requestCalendarPermission() }

        // Both the title and the value of the package amount open the same picker.
        listOf(
                findCachedViewById(R.id.package_picker_title) as TextView,
                findCachedViewById(R.id.package_picker_value) as TextView
        ).forEach { it.setOnClickListener { showPackagePicker() } }

        (findCachedViewById(R.id.begin_text) as TextInputEditText).setOnClickListener { setPeriodPicker(REQUEST_DATE_FROM) }

        (findCachedViewById(R.id.end_text) as TextInputEditText).setOnClickListener { setPeriodPicker(REQUEST_DATE_TO) }

        (findCachedViewById(R.id.reminder_switch) as SwitchCompat?)?.apply {
            setOnCheckedChangeListener { _, isChecked -> viewModel.setAmountEnabled(isChecked) }
        }

        // The default argument keeps the switch's current state. This call only installs the
        // listener that writes into hasEndDate.
        setSwitchChecked(findCachedViewById(R.id.uiRemindersNoEndDate) as SwitchCompat)

        (findCachedViewById(R.id.tabsLayout) as TabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) = Unit

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            // Tab 0 turns on the part-of-day mode and tab 1 the hourly mode. A null tab changes
            // nothing.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> viewModel.enablePartOfADay()
                    1 -> viewModel.disablePartOfADay()
                }
            }
        })

        // On tablets, every slot view gets a rounded black frame as its background.
        if (deviceType.isTablet()) {
            refreshPartOfDayBackgrounds()
        }

        // Applies the theme colors to the collapsing toolbar, the tabs, the confirm button and
        // both switches.
        themer.run {
            styleCollapsingToolbars(findCachedViewById(R.id.collapsing_toolbar) as WubCollapsingToolbar)
            tintTabLayouts(findCachedViewById(R.id.tabsLayout) as TabLayout)
            tintTextViews(findCachedViewById(R.id.confirm_button) as AppCompatTextView)
            tintSwitches(findCachedViewById(R.id.reminder_switch) as SwitchCompat, findCachedViewById(R.id.uiRemindersNoEndDate) as SwitchCompat)
        }
        // endregion

    }

    /**
     * The interval picker is bounded by 1 and 3 hours and starts at the current interval. Its
     * result comes back as an Int under REQUEST_INTERVAL.
     */
    private fun showIntervalPicker() {
        val picker = RemindersDialogPicker.createPluralIntPicker(R.string.hourly_interval_text,
                1,
                3,
                viewModel.intervalInHours.value,
                pluralHelper)
        picker.setTargetFragment(this, REQUEST_INTERVAL)
        picker.show(fragmentManager!!, null)
    }

    /**
     * The dosage picker starts at the current dosage, which may be null. A result of 0 is stored
     * as no dosage.
     */
    private fun showDosagePicker() {
        val picker = RemindersDialogPicker.createFloatPicker(
                R.string.hourly_dosage_text,
                viewModel.dosage.value,
                pluralHelper)
        picker.setTargetFragment(this, REQUEST_DOSAGE)
        picker.show(fragmentManager!!, null)
    }

    /**
     * The lower bound is the chosen start time, or midnight when no start is set, so the end
     * picker cannot offer times before the start. The initial value is the current end, or null
     * when the end is Empty.
     */
    private fun showUntilPicker() {
        val startTime = (viewModel.hourlyStart.value as? HourlyLocalTime.HourlyTime)?.localTime ?: LocalTime.MIN
        val endTime = (viewModel.hourlyEnd.value as? HourlyLocalTime.HourlyTime)?.localTime
        val picker = RemindersDialogPicker.createTimePicker(
                R.string.hourly_until_text,
                startTime,
                LocalTime.MAX,
                endTime)
        picker.setTargetFragment(this, REQUEST_HOURLY_END)
        picker.show(fragmentManager!!, null)
    }

    /**
     * The !! requires hourlyStart to hold a value. An Empty start opens the picker at noon.
     */
    private fun showFromPicker() {
        val initialTime = when (val hourlyStart = viewModel.hourlyStart.value!!) {
            is HourlyLocalTime.HourlyTime -> hourlyStart.localTime
            is HourlyLocalTime.Empty -> LocalTime.NOON
        }
        val picker = RemindersDialogPicker.createTimePicker(
                R.string.hourly_from_text,
                LocalTime.MIN,
                LocalTime.MAX,
                initialTime)
        picker.setTargetFragment(this, REQUEST_HOURLY_START)
        picker.show(fragmentManager!!, null)
    }

    /**
     * Does nothing when the fragment is embedded in another screen rather than hosted by
     * ReminderDetailsActivity.
     */
    private fun handleHomeUpIfActivity() {
        if (isReminderActivity) {
            activity?.finish()
        }
    }

    /**
     * The callback is looked up on the target fragment, then on the parent fragment, then on the hosting activity. The first one
     * that implements Callback wins, and null means nobody is told.
     */
    private fun findCallback(): Callback? {
        return targetFragment as? Callback
                ?: parentFragment as? Callback
                ?: activity as? Callback
    }

    /**
     * The package amount picker is bounded by 0 and 1000 and starts at the current amount.
     */
    private fun showPackagePicker() {
        val picker = RemindersDialogPicker.createIntPicker(
                R.string.package_picker_dialog_title,
                0,
                1000,
                viewModel.inventoryAmount.value)
        picker.setTargetFragment(this, REQUEST_PACKAGE_SIZE)
        picker.show(fragmentManager!!, null)
    }

    /**
     * For the start date, the earliest choice is today and the picker opens at the current start.
     * For the end date, the earliest choice is the start date (today if unset) and the picker
     * opens at the current end. A missing initial date opens the picker at today.
     */
    private fun setPeriodPicker(requestCode: Int) {
        pendingRequestCode = requestCode
        // Converts a date (today if missing) to epoch milliseconds at the start of the day
        val toEpochMilli = { date: LocalDate? ->
            (date ?: LocalDate.now()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        val minDate: LocalDate
        val initialDateSource: LiveData<out LocalDate?>
        if (requestCode == REQUEST_DATE_FROM) {
            minDate = LocalDate.now()
            initialDateSource = viewModel.selectedDate
        } else {
            minDate = viewModel.selectedDate.value ?: LocalDate.now()
            initialDateSource = viewModel.endDate
        }
        // Converting to epoch milliseconds at the start of the day and back in the same system
        // zone returns the same local date. The conversion mainly supplies today when the source
        // is empty.
        val initialDate = Instant.ofEpochMilli(toEpochMilli(initialDateSource.value)).atZone(ZoneId.systemDefault()).toLocalDate()
        val dialogFragment = DatePickerFragment.newInstance(initialDate, minDate)
        dialogFragment.setTargetFragment(this, requestCode)
        if (!dialogFragment.isAdded) {
            dialogFragment.show(fragmentManager!!, DatePickerFragment::class.java.name)
        }
    }

    /**
     * With a date, the field shows it as dd.MM.yyyy, the title moves up into the layout hint, and
     * the error is cleared. Without one, the field is emptied, the title becomes the field's own
     * hint, the layout hint becomes a single space, and emptyDateText is shown as the error. A
     * null emptyDateText shows no error.
     */
    private fun updateDateFields(date: LocalDate?, dateEditText: TextInputEditText, layout: TextInputLayout, title: CharSequence, emptyDateText: CharSequence?) {
        if (date != null) {
            dateEditText.setText(date.format(DATE_FORMATTER))
            dateEditText.hint = null
            layout.hint = title
            layout.error = null
        } else {
            dateEditText.setText("")
            dateEditText.hint = title
            layout.hint = " "
            layout.error = emptyDateText
        }
    }

    /**
     * DatePicker months start at 0, so month + 1 turns 0 into January (1). A null or unknown pendingRequestCode changes nothing.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (pendingRequestCode == REQUEST_DATE_FROM) {
            viewModel.setStartDate(
                    year,
                    month + 1,
                    dayOfMonth)
        } else if (pendingRequestCode == REQUEST_DATE_TO) {
            viewModel.setEndDate(
                    year,
                    month + 1,
                    dayOfMonth)
        }
    }

    /**
     * With both dates, the count is inclusive: a start and end on the same day gives 0 + 1 = 1
     * day, and an end on the next day gives 2. With only a start, the open-ended text is used.
     * Without a start, the summary is hidden.
     */
    private fun refreshDurationSummary() {
        val durationView = partOfDayView.findViewById<TextView>(R.id.duration_summary)

        val selectedDate = viewModel.selectedDate.value
        val endDate = viewModel.endDate.value

        val textDuration = when {
            selectedDate != null && endDate != null -> {
                val durationInDays = (ChronoUnit.DAYS.between(selectedDate, endDate) + 1).toInt()
                val duration = pluralHelper.formatDays(durationInDays)
                requireContext().getString(R.string.reminder_summary_text_duration, DATE_FORMATTER.format(selectedDate), DATE_FORMATTER.format(endDate), duration)
            }
            selectedDate != null && endDate == null -> requireContext().getString(R.string.reminder_summary_text_duration_no_end_date, DATE_FORMATTER.format(selectedDate))
            else -> null
        }

        durationView.setVisible(textDuration != null)
        durationView.text = textDuration
    }

    /**
     * Used by EndDateObserver for the error shown when an end date is required but missing.
     */
    private fun noEndDateText(): String {
        return getString(R.string.reminder_taking_period_end_title_empty)
    }

    /**
     * Each code expects the type produced by its picker: LocalTime for the hourly start and end,
     * Int for the interval and the package amount, and Float for the dosage. A different type
     * makes the cast throw. Unknown codes are only logged.
     */
    override fun onItemPicked(code: Int, item: Any?) {
        when (code) {
            REQUEST_HOURLY_START -> {
                viewModel.setHourlyStart(item as LocalTime)
            }
            REQUEST_HOURLY_END -> {
                viewModel.setHourlyEnd(item as LocalTime)
            }
            REQUEST_INTERVAL -> {
                viewModel.intervalInHours.value = item as Int
            }
            REQUEST_DOSAGE -> {
                val dosage = item as Float
                // Setting the dosage triggers the second dosage observer, and that observer
                // re-checks whether saving is allowed.
                viewModel.dosage.value = if (dosage == .0f) null else dosage
            }
            REQUEST_PACKAGE_SIZE -> {
                // The package amount has no observer that re-checks saving, so updateCanSave is
                // called here.
                viewModel.inventoryAmount.value = item as Int
                viewModel.updateCanSave()
            }
            else -> AppLog.d(this, "Unrecognized callback code $code")
        }
    }

    override fun onCancel(targetCode: Int) = Unit

    /**
     * The targetCode is the slot index that showDailyPicker used as request code. Clearing the
     * slot makes its observer unselect the view and rebuild the summaries.
     */
    override fun onDelete(targetCode: Int) {
        viewModel.dailyIntervals[targetCode].value = null
        viewModel.updateCanSave()
    }

    /**
     * Builds a new IntervalDaily for the slot at targetCode and replaces the slot's value with it.
     * The plural count is the dosage truncated to a whole number and then raised to at least 1:
     * 0.5 gives 0 and then 1, and 2.5 gives 2. isTablet chooses between the tablet plurals and the
     * generic dosage plurals.
     */
    override fun onPickingCompleted(targetCode: Int, localTime: LocalTime, dosage: Float, mealRestriction: Interval.RestrictionOption, isTablet: Boolean) {
        val tablets = viewModel.dailyIntervals[targetCode]
        val intervalDaily = IntervalDaily().apply {
            setMaualAtLocalTime(localTime)
            this.dosage = dosage.toDouble()
            val plural = Math.max(dosage.toInt(), 1)
            dosageUnit = (context!!.resources.getQuantityString(if (isTablet) R.plurals.tablets_plural else R.plurals.dosage_plural, plural))
            restrictionOption = mealRestriction
        }
        tablets.value = intervalDaily
        viewModel.updateCanSave()
    }

    private fun showDailyPicker(index: Int) {
        // The picker factory receives the slot view's id, the slot index, the slot's current
        // interval (null if empty) and whether the item counts as a piece drug.
        val pickerFragment = fancyPickerScreen.createForInterval(partOfDayViewList[index].id, index, viewModel.dailyIntervals[index].value, ReminderConverter.isPieceDrug(viewModel.item.value))
        // The slot index, 0 to 3, doubles as the request code. onPickingCompleted and onDelete
        // read it back as targetCode.
        pickerFragment.setTargetFragment(this, index)
        pickerFragment.show(requireFragmentManager(), pickerFragment.javaClass.name)
    }

    /**
     * Fills the app's display label into the legal notice and shows the same text in both text
     * views.
     */
    private fun showLegalNotice() {
        val appName = context?.applicationInfo?.loadLabel(context!!.packageManager)
        (findCachedViewById(R.id.displayed_text) as AppCompatTextView).text = getString(R.string.reminders_legal_notice, appName)
        (findCachedViewById(R.id.actual_text) as AppCompatTextView).text = getString(R.string.reminders_legal_notice, appName)
    }

    /**
     * When the fragment is embedded, the navigation icon is removed. Inside
     * ReminderDetailsActivity, navigation closes the activity. After that, the menu is inflated,
     * the schedule_alarm entry is hidden, and menu clicks are routed to onMenuItemSelected.
     */
    private fun setupToolbar(view: View, item: Item) {
        if (!isReminderActivity) {
            view.findViewById<Toolbar>(R.id.toolbar).apply {
                navigationIcon = null
            }
        } else {
            view.findViewById<Toolbar>(R.id.toolbar).apply {
                setNavigationOnClickListener { handleHomeUpIfActivity() }
            }
        }

        view.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.reminder_details)
        view.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.schedule_alarm).isVisible = false

        view.findViewById<Toolbar>(R.id.toolbar)
                .setOnMenuItemClickListener(this::onMenuItemSelected)

        val itemTitle = titleExtractor.getItemTitle(item)

        // A null item type returns here, after the menu setup and before any title or image work.
        val requestCreator = when (item.itemType ?: return) {
            Item.ItemType.DRUG -> {
                val name = view.findViewById<TextView>(R.id.reminder_name)
                name.text = itemTitle
                val customToolbar = view.findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar).customToolbar
                customToolbar?.title = itemTitle
                // The package size and unit are joined with two spaces, for example 20 and "ml"
                // become "20  ml".
                view.findViewById<AppCompatTextView>(R.id.reminder_information).text = "${item.drug?.packageSize}  ${item.drug?.packageUnit}"
                view.findViewById<AppCompatTextView>(R.id.reminder_information).visibility = View.VISIBLE
                Picasso.get()
                        .load(item.drug?.getImageUrl())
            }
            // Free-text items have no image. The app bar is collapsed without animation, its state
            // animator is removed on API 21 and later, and the method returns before the image
            // loading below.
            Item.ItemType.FREETEXT -> {
                view.findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, false)
                view.findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar).hideToolbarImage()
                val customToolbar = view.findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar).customToolbar
                customToolbar?.title = itemTitle
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view.findViewById<AppBarLayout>(R.id.appbar).stateListAnimator = null
                }
                return
            }
            // A photo item loads its stored file, scaled to fit the image view and cropped to the
            // center.
            Item.ItemType.PHOTO -> {
                val name = view.findViewById<TextView>(R.id.reminder_name)
                name.text = itemTitle
                val customToolbar = view.findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar).customToolbar
                customToolbar?.title = itemTitle
                val photoRequest = Picasso.get()
                        .load(Uri.fromFile(File(item.photo?.fullPath)))
                photoRequest.fit()
                photoRequest.centerCrop()
                photoRequest
            }
            else -> return
        }
        // The placeholder and the target are shared by the drug and photo branches, the only
        // branches that reach this point.
        requestCreator.placeholder(R.drawable.group_3)
        requestCreator.into(view.findViewById<ImageView>(R.id.toolbar_image))
    }

    /**
     * Deleting returns true at once. The screen then reacts through the deletedReminder observer.
     */
    private fun onMenuItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.delete_reminder -> {
                viewModel.deleteReminder()
                true
            }
            R.id.schedule_alarm -> isScheduleAlarmAllowed()
            else -> false
        }
    }

    private fun isScheduleAlarmAllowed(): Boolean = true

    /**
     * A rationale request simply continues without showing anything. The reminder is saved only
     * when both calendar permissions are granted; a denial leaves everything unchanged.
     */
    private fun requestCalendarPermission() {
        PermissionHelper.requestPermissions(context as Activity, view as ViewGroup, requireContext().getString(R.string.permission_calendar), object : MultiplePermissionsListener {
            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                token?.continuePermissionRequest()
            }

            override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                if (report?.areAllPermissionsGranted() == true) {
                    viewModel.saveCurrentReminder()
                }
            }
        }, "android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR")
    }

    private fun refreshPartOfDayBackgrounds() {
        partOfDayViewList.forEach { it.setBackgroundResource(R.drawable.frame_rounded_black_1dp) }
    }

    /**
     * Rebuilds the summary list from scratch. For each filled slot, it inflates one text line
     * reading "part: time, dosage unit restriction", where the part name comes from partsOfDay at
     * the slot's index. A null dosage is shown as 1.
     */
    private fun fillDailyIntervalSummaries() {
        val parts = context!!.resources.getStringArray(R.array.partsOfDay)
        val inflater = LayoutInflater.from(context)

        val parent = partOfDayView.findViewById<LinearLayout>(R.id.text_summary_container)
        parent.removeAllViews()

        val liveData = viewModel.dailyIntervals.map { it.value }
        liveData.forEachIndexed { i, interval ->
            if (interval != null) {
                // Part of the day
                val part = parts[i]

                // Time
                val time = interval.selectedLocalHour

                // Tabletten, Einheiten, etc.
                val intervalUnit = interval.dosageUnit

                // Anzahl
                val dosage = pluralHelper.formatFraction(interval.dosage?.toFloat() ?: 1.0f)

                // Mahlzeit
                val restriction = context!!.getString(interval.restrictionOption.itemText)

                val listElement = inflater.inflate(R.layout.inc_reminder_sumary_text, parent, false) as TextView
                "$part: $time, $dosage $intervalUnit $restriction".also { listElement.text = it }

                parent.addView(listElement)
            }
        }
    }

    /**
     * The listener is detached, the state is set, and the listener is attached again, so
     * programmatic changes do not write back. A user toggle stores the inverse in hasEndDate
     * (checked means no end date) and re-checks whether saving is allowed.
     */
    private fun setSwitchChecked(compat: SwitchCompat, checked: Boolean = compat.isChecked) {
        with(compat) {
            setOnCheckedChangeListener(null)
            isChecked = checked
            setOnCheckedChangeListener { _, isChecked ->
                viewModel.hasEndDate.value = !isChecked
                viewModel.updateCanSave()
            }
        }
    }

    /**
     * Lookups are cached by id. Before the view exists, or after it is gone, this returns null and
     * caches nothing. A lookup that found nothing is stored as null and searched again next time.
     * The cache is emptied in clearViewCache, which onDestroyView calls.
     */
    fun findCachedViewById(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var foundView = viewCache!![id]
        if (foundView == null) {
            val rootView = view ?: return null
            foundView = rootView.findViewById(id)
            viewCache!![id] = foundView
        }
        return foundView
    }

    /**
     * Empties the cache but keeps the map. Lookups made after the view is gone return null and are
     * not cached.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViewCache()
    }

    /**
     * Disposes any bell dialog subscription still pending from the last save.
     */
    override fun onDestroy() {
        super.onDestroy()
        pendingSaveDisposable.dispose()
    }

    /**
     * Implemented by whichever of the target fragment, the parent fragment or the activity
     * findCallback reaches first. Each method receives the item of the reminder that was saved or
     * deleted.
     */
    interface Callback {

        fun onReminderSaved(item: Item)
        fun onReminderDeleted(item: Item)
    }

    companion object {

        /**
         * Codes 1 to 5 come back through onItemPicked. They overlap in value with the slot indices
         * 1 to 3, but slot results arrive through onPickingCompleted and onDelete instead, so the
         * two sets never meet in one handler.
         */
        private const val REQUEST_HOURLY_START = 1
        private const val REQUEST_HOURLY_END = 2
        private const val REQUEST_INTERVAL = 3
        private const val REQUEST_DOSAGE = 4
        private const val REQUEST_PACKAGE_SIZE = 5

        /**
         * The date codes never reach a result callback. They are compared only with
         * pendingRequestCode in onDateSet, and they also serve as the date picker's target request
         * code.
         */
        private const val REQUEST_DATE_FROM = 48879
        private const val REQUEST_DATE_TO = 57007

        /**
         * Formats day, month and year zero-padded and separated by dots, and is used for both the
         * date fields and the duration summary.
         */
        private val DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy")

        /**
         * Stores the item under the argument key that initialItem reads.
         */
        fun newInstance(item: Item): ReminderDetailsFragment {
            val fragment = ReminderDetailsFragment()
            fragment.withArguments("KEY_ITEM" to item)
            return fragment
        }

        /**
         * Redraws the end date field. The "no end date" error appears only when the end date is
         * missing while hasEndDate is true. With the no-end-date switch on, an empty field shows
         * no error. It then refreshes the duration summary, which depends on both dates.
         */
        private class EndDateObserver(private val viewModel: ReminderViewModel, private val fragment: ReminderDetailsFragment, private val view: View) : Observer<LocalDate?> {
            override fun onChanged(it: LocalDate?) {
                val endDateEditText = view.findViewById<TextInputEditText>(R.id.end_text)
                val endTextLayout = view.findViewById<TextInputLayout>(R.id.end_text_layout)
                val title = fragment.getString(R.string.reminder_taking_period_end_title)
                fragment.updateDateFields(
                        date = it,
                        dateEditText = endDateEditText,
                        layout = endTextLayout,
                        title = title,
                        emptyDateText = if (it == null && viewModel.hasEndDate.value == true) fragment.noEndDateText() else null)
                fragment.refreshDurationSummary()
            }
        }
    }

}
