/*
 * Shows a note-type item as three text inputs (name, for whom, free text) and saves their combined
 * text back through NoteDetailsViewModel. onViewCreated first subscribes to the view model's
 * LiveData streams, then asks its item loader to load the item, then sets up the toolbar according
 * to whether the host is DrugDetailsActivity. Every edit rebuilds a FreetextParser from the inputs
 * and passes it to the view model, whose canSave stream switches between the save button and a
 * blocking overlay. A completed save notifies a Callback, refills the inputs and, inside
 * DrugDetailsActivity, closes that activity.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.core.view.isVisible
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.balysv.materialmenu.MaterialMenuDrawable
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager.DialogResult
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.validateName
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_note_details.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NoteDetailsFragment : BaseDrugDetailsFragment(R.layout.fragment_note_details) {

    private lateinit var viewModel: NoteDetailsViewModel
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Read from the arguments under "KEY_ITEM", the same key newInstance writes, so both must
     * change together.
     */
    private val detailsView: ItemDetailsView by argument("KEY_ITEM")

    /**
     * Lazy, so the host is checked on first use, when the fragment is already attached to its
     * activity.
     */
    private val inDrugDetails by lazy { context is DrugDetailsActivity }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val vm = ViewModelProviders.of(this, viewModelFactory).get(NoteDetailsViewModel::class.java)
        vm.let {
            it.noteUpdated().observe(viewLifecycleOwner, Observer {
                // The button is disabled before the callback runs, so it cannot start a second
                // save while the host is finishing.
                confirm_note_changes?.isEnabled = false

                findCallback()?.onNoteUpdated(item)
                populateInputs(FreetextParser.convert(item.freetext))
                finishHost()
            })
            it.canSave().observe(viewLifecycleOwner, Observer {
                // The save button and the overlay are always in opposite states: while saving is
                // not allowed, the overlay covers the button and passes taps to onOverlayTapped.
                confirm_note_changes?.isEnabled = it
                uiConfirmNoteOverlay.setVisible(!it)
            })
            it.hideKeyboard().observe(viewLifecycleOwner, Observer { ViewUtils.hideKeyboard(view) })
            it.dialogResult().observe(viewLifecycleOwner, Observer { state ->
                when (state) {
                    // DrugDetailsActivity closes after the save: the list that opened it shows the prompt
                    is DialogResult.PromptState -> if (inDrugDetails) activity?.setResult(9) else ErrorDialogs.show(fragmentManager!!)
                    is DialogResult.FinishedState -> activity?.setResult(9)
                }
            })
            it.openPreorder().observe(viewLifecycleOwner, Observer {
                MainActivity.launch(context!!, getString(AppNavigation.PREORDER.intentNavigationUri))
            })
            it.reminderVisible().observe(viewLifecycleOwner, Observer {
                // The menu is inflated further down in onViewCreated. This still works because
                // observers tied to viewLifecycleOwner receive values only once the view is
                // started.
                toolbar.menu.findItem(R.id.add_to_reminder).isVisible = it
            })
            it.openReminders().observe(viewLifecycleOwner, Observer {
                MainActivity.launch(context!!, getString(AppNavigation.REMINDERS.intentNavigationUri))
            })

            it.nameError().observe(viewLifecycleOwner, Observer {
                // A true value clears the error, and false shows the empty-name message.
                input_1.error = if (it)  null else getString(R.string.save_photo_empty_name_msg)
            })

            // Loading starts only after every observer is registered, so no update from the load
            // is missed.
            it.itemLoader().load(item)
            // The click listeners below read this field, so it must be set before they can fire.
            this.viewModel = it
        }

        toolbar.inflateMenu(R.menu.note_details)
        // Shown standalone, the toolbar has no navigation icon. Inside DrugDetailsActivity, the
        // reservation entry is hidden and an X icon closes the activity.
        if (!inDrugDetails) {
            toolbar.navigationIcon = null
        } else {
            toolbar.menu.findItem(R.id.add_to_reservation).isVisible = false
            toolbar.navigationIcon = MaterialMenuDrawable(activity, ContextCompat.getColor(context!!, R.color.widget_primary), MaterialMenuDrawable.Stroke.THIN).also {
                it.iconState = MaterialMenuDrawable.IconState.X
            }
            toolbar.setNavigationOnClickListener { activity?.finish() }
        }

        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.add_to_reminder -> {
                    viewModel.savePendingReminder(item)
                    true
                }
                R.id.add_to_reservation -> {
                    viewModel.addItemToCart(item)
                    true
                }
                else -> false
            }
        }
        note_action_reservation?.setOnClickListener { viewModel.addItemToCart(item) }
        confirm_note_changes?.setOnClickListener { validateAndSave() }
        uiConfirmNoteOverlay?.setOnClickListener { viewModel.onOverlayTapped(readFreetext()) }
        // For DRUG items the name input is hidden, and only the other two fields are edited.
        input_1.setVisible(item.itemType != Item.ItemType.DRUG)
        populateInputs(FreetextParser.convert(item.freetext))

        arrayOf(input_1, input_2, input_3).forEach {
                // A change in any of the three inputs sends the full text of all three, not just
                // the edited field.
                it.addAfterTextChangedListener { viewModel.onFreetextChanged(readFreetext()) }
        }

        themer.run {
            tintToolbars(toolbar)
            tintMenus(toolbar.menu)
            tintBackgrounds(confirm_note_changes, note_action_reservation)
        }
    }

    private fun validateAndSave() {
        // Saves when the combined text is non-blank; for blank text the outcome depends on the
        // negated result of validateName on the name input.
        val namedOrNamable = readFreetext().serialize().isNotBlank() || !validateName(input_1)

        if (namedOrNamable) {
            viewModel.save(item, readFreetext().serialize())
        }
    }

    private fun finishHost() {
        if (inDrugDetails) {
            activity?.finish()
        }
    }

    private fun findCallback(): Callback? {
        // Looks at the target fragment, then the parent fragment, then the activity, and uses the
        // first that implements Callback. If none does, null is returned and the notification is
        // skipped.
        return targetFragment as? Callback ?: parentFragment as? Callback ?: activity as? Callback
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the reminder icon is refreshed after coming back from another
        // screen.
        loadItem()
    }

    override fun loadItem() {
        viewModel.observeReminderIcon(item)
    }

    /**
     * A getter, so every use reads the item held in detailsView again.
     */
    private val item get() = detailsView.item

    private fun populateInputs(input: FreetextParser) {
        input_1.text = input.name
        input_2.text = input.forWhom
        input_3.text = input.freeText
    }

    private fun readFreetext(): FreetextParser {
        // A null text becomes an empty string, so the parser never receives null.
        return FreetextParser(
            input_1.text?.toString() ?: "",
            input_2.text?.toString() ?: "",
            input_3.text?.toString() ?: ""
        )
    }

    interface Callback {
        fun onNoteUpdated(item: Item)
    }

    companion object {
        fun newInstance(item: ItemDetailsView): NoteDetailsFragment = NoteDetailsFragment().withArguments("KEY_ITEM" to item)
    }

}
