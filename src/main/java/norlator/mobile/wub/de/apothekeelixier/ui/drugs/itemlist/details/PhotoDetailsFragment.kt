/*
 * Shows one drug item's photo, note fields and photo type, and saves edits through
 * PhotoDetailsViewModel. The item comes in as a fragment argument; bindItem loads the image with
 * Picasso, shows the type and fills the three inputs. Text edits and type picks go to updatePhoto,
 * a click on the overlay goes to confirmPhotoChanges, and the confirm button saves the photo with
 * the serialized note text. The view model answers through events observed in onViewCreated. After
 * an item update, the fragment notifies a Callback and, when DrugDetailsActivity hosts it,
 * finishes that activity. viewModel is assigned in onViewCreated and read by later calls,
 * including onStart.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.PhotoDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.shake
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import java.io.File
import java.util.Date
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_photo_details.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PhotoDetailsFragment :
    BaseDrugDetailsFragment(R.layout.fragment_photo_details),
    PhotoOptionDialog.Callback {
    /**
     * Reads the ItemDetailsView stored under "KEY_ITEM" by create, so the fragment must be built
     * through create.
     */
    private val itemDetails by argument<ItemDetailsView>("KEY_ITEM")

    // True when hosted by DrugDetailsActivity instead of being embedded in another screen
    private val drugDetailsCheck by lazy { context is DrugDetailsActivity }

    /**
     * Assigned at the start of onViewCreated; any use before that throws.
     */
    private lateinit var viewModel: PhotoDetailsViewModel
    @Inject lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Starts as the shared companion default until loadPhotoImage replaces it with the item's
     * photo.
     */
    private var photo = defaultPhoto
    /**
     * Tracks the type picked in the UI; showPhotoType updates it and the save and update calls
     * read it.
     */
    private var photoType = defaultPhotoType

    private val itemDetailsView get() = itemDetails
    private val currentItem get() = itemDetailsView.item

    /**
     * Gives the photo to save, with the current photoType written into it.
     */
    private val itemWithTypePhoto: Photo
        get() {
            // If no photo was loaded yet, a fresh Photo is made so the type assignment below does
            // not change the companion default that every instance shares.
            if (photo === defaultPhoto) photo = Photo(Date())
            photo.photoType = photoType
            return photo
        }

    private fun bindItem(item: Item) {
        val photo = item.photo
        loadPhotoImage(photo ?: defaultPhoto)
        // Reads this.photo, not the local value, because loadPhotoImage has just set it to the
        // item's photo or to the default.
        showPhotoType(this.photo.photoType)
        setFreetextInput(FreetextParser.convert(item.freetext))
    }

    private fun finishIfDetailsActivity() {
        if (isDrugDetailsActivity()) activity?.finish()
    }

    /**
     * Checks the parent fragment first, then the target fragment, then the activity, and uses the
     * first one that implements Callback.
     */
    private fun findCallback(): Callback? = parentFragment as? Callback ?: targetFragment as? Callback ?: activity as? Callback

    /**
     * A null text becomes an empty string, so the parser always gets three strings in the order
     * name, for-whom, free text.
     */
    private fun readFreetextInput(): FreetextParser {
        return FreetextParser(
            input_1.text?.toString().orEmpty(),
            input_2.text?.toString().orEmpty(),
            input_3.text?.toString().orEmpty()
        )
    }

    private fun savePhotoChanges() {
        viewModel.savePhoto(currentItem, itemWithTypePhoto, readFreetextInput().serialize())
    }

    private fun isDrugDetailsActivity(): Boolean {
        return drugDetailsCheck
    }

    private fun loadPhotoImage(photo: Photo) {
        this.photo = photo
        // The image is scaled to fit toolbar_image and center-cropped, and the placeholder shows
        // until it loads.
        val request = Picasso.get().load(Uri.fromFile(File(photo.fullPath)))
        request.fit()
        request.centerCrop()
        request.placeholder(R.drawable.group_3)
        request.into(toolbar_image)
    }

    private fun setFreetextInput(input: FreetextParser) {
        input_1.text = input.name
        input_2.text = input.forWhom
        input_3.text = input.freeText

        // The header labels repeat the name and for-whom values, so they stay in step with the
        // inputs whenever this runs.
        uiFreetextForWhom.text = input.forWhom
        uiFreetextName.text = input.name
    }

    override fun refreshItemDetails() = viewModel.observeReminderIcon(currentItem)

    override fun onStart() {
        super.onStart()
        refreshItemDetails()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel = ViewModelProviders.of(this, viewModelFactory)[PhotoDetailsViewModel::class.java]

        // Runs after a save: disables confirm, passes the item to the callback, shows the stored
        // note text again and closes a DrugDetailsActivity host.
        viewModel.itemUpdatedEvent.observe(viewLifecycleOwner) {
            confirm_note_changes?.isEnabled = false
            findCallback()?.onPhotoItemUpdated(currentItem)
            setFreetextInput(FreetextParser.convert(currentItem.freetext))
            finishIfDetailsActivity()
        }

        // When the view model reports the name equal to the previous one, the error is cleared;
        // otherwise the empty-name message is shown on the first input.
        viewModel.emptyNameErrorEvent.observe(viewLifecycleOwner) { equalPrevious ->
            input_1.error = if (equalPrevious) null else getString(R.string.save_photo_empty_name_msg)
        }

        // The overlay shows only while confirm is disabled, so a tap on a disabled confirm reaches
        // confirmPhotoChanges.
        viewModel.confirmEnabledEvent.observe(viewLifecycleOwner) { enabled ->
            confirm_note_changes?.isEnabled = enabled
            uiConfirmNoteOverlay?.setVisible(!enabled)
        }

        viewModel.dialogResultEvent.observe(viewLifecycleOwner) {
            when (it) {
                // DrugDetailsActivity closes after the save: the list that opened it shows the prompt
                is RatingManager.DialogResult.PromptState -> if (isDrugDetailsActivity()) activity?.setResult(9) else ErrorDialogs.show(fragmentManager!!)
                is RatingManager.DialogResult.FinishedState -> activity?.setResult(9)
            }
        }

        viewModel.preorderEvent.observe(viewLifecycleOwner) {
            MainActivity.launch(context!!, getString(AppNavigation.PREORDER.intentNavigationUri))
        }

        viewModel.reminderVisibleEvent.observe(viewLifecycleOwner) { isVisible ->
            photo_action_add_reminder.setVisible(isVisible)
        }

        viewModel.remindersEvent.observe(viewLifecycleOwner) {
            MainActivity.launch(context!!, getString(AppNavigation.REMINDERS.intentNavigationUri))
        }

        viewModel.shakeEvent.observe(viewLifecycleOwner) {
            view.shake()
        }

        if (isDrugDetailsActivity()) {
            toolbar.setNavigationOnClickListener { activity?.finish() }
        } else {
            toolbar.navigationIcon = null
        }

        photo_action_view_image.setOnClickListener {
            val photo = currentItem.photo ?: return@setOnClickListener
            val fullPath = photo.fullPath ?: return@setOnClickListener
            val uri = Uri.fromFile(File(fullPath))
            PhotoDialogFragment.newInstance(uri).show(fragmentManager!!, null)
        }

        photo_action_add_reminder.setOnClickListener {
            viewModel.savePendingReminder(currentItem)
        }

        // Either reservation button may be missing from the current layout; filterNotNull binds
        // only the ones present.
        listOf(
            photo_action_reservation,
            photo_action_reservation_land
        ).filterNotNull().forEach { button ->
            button.setOnClickListener {
                viewModel.addItemToCart(currentItem)
            }
        }

        confirm_note_changes?.setOnClickListener {
            savePhotoChanges()
        }

        bindItem(currentItem)

        // themer is not declared here.
        with(themer) {
            tintBackgrounds(confirm_note_changes, photo_action_reservation)
            styleCollapsingToolbars(collapsing_toolbar)
        }

        uiPhotoTypePicker?.setOnClickListener {
            PhotoOptionDialog.newInstance(photoType, childFragmentManager)
        }

        uiConfirmNoteOverlay?.setOnClickListener {
            viewModel.confirmPhotoChanges(currentItem, readFreetextInput(), photoType)
        }

        // Each edit in any input sends the whole current form and photo type to the view model.
        listOf(input_1, input_2, input_3).forEach {
            it.addAfterTextChangedListener {
                viewModel.updatePhoto(currentItem, readFreetextInput(), photoType)
            }
        }
    }

    private fun showPhotoType(photoType: Photo.PhotoType) {
        uiPhotoTypeIndicator.text = getString(when (photoType) {
            Photo.PhotoType.PACKAGE -> R.string.photo_type_package
            Photo.PhotoType.PRESCRIPTION -> R.string.photo_type_prescription
        })
        this.photoType = photoType
    }

    override fun onCanceled() {
    }

    /**
     * showPhotoType runs first so that this.photoType already holds the new selection when it is
     * passed on.
     */
    override fun onPhotoOptionSelected(photoType: Photo.PhotoType) {
        showPhotoType(photoType)
        viewModel.updatePhoto(currentItem, readFreetextInput(), this.photoType)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * One instance is shared by all fragments, and its Date is set once when the companion is
         * initialized.
         */
        private val defaultPhoto = Photo(Date())
        private val defaultPhotoType = Photo.PhotoType.PACKAGE

        fun create(item: ItemDetailsView): PhotoDetailsFragment =
            PhotoDetailsFragment().withArguments("KEY_ITEM" to item)
    }

    interface Callback {
        fun onPhotoItemUpdated(item: Item)
    }
}
