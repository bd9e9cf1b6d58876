/*
 * Shows one pharmacy item: a header with name and image, metadata, leaflets or a distribution
 * note, packaging text, and a three-field note editor. onViewCreated first gets
 * DrugDetailsViewModel and subscribes to its LiveData events, then calls loadDetails. Each
 * item-details event fills the note section and, for drugs, the header and detail sections. Clicks
 * on reserve, favorite, reminder, menu and save are passed to the view model. Outcomes go back to
 * whichever Callback is found on the parent fragment, the target fragment or the activity.
 * detailsItem is the shared state, and several handlers read it with !!, so they expect an item to
 * have been delivered first.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import norlator.mobile.wub.de.apothekeelixier.utils.sendPharmacyEmail
import norlator.mobile.wub.de.apothekeelixier.utils.dialPhone
import androidx.core.view.isVisible
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.transition.TransitionManager
import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.api.ProductLeaflet
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DosageFormImageInfo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.getImageUrl
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TextWatcherAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setTextOrGone
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.customview.SupportForceOverlappingRenderingHtmlTextView
import norlator.mobile.wub.de.apothekeelixier.ui.customview.WubCollapsingToolbar
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.PreorderBlockedDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.LegalInfoDialog
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * View for details about one drug
 */
class DrugDetailsFragment : BaseDrugDetailsFragment(R.layout.fragment_drug_details) {

    /**
     * Implemented by the hosting screen. findCallback looks for it on the parent fragment first,
     * then the target fragment, then the activity, and each call reports the outcome of a favorite
     * or note action for a given item.
     */
    interface Callback {
        fun itemAlreadyInFavorites(item: Item)
        fun onAddedToFavorites(item: Item)
        fun onRemovedFromFavorites(item: Item)

        /**
         * Called after the view model reports a saved note; the item passed is the one currently
         * held in detailsItem.
         */
        fun onNoteUpdated(item: Item)
    }

    @Inject
    lateinit var extendedIngredientsMapper: IngredientMapper

    @Inject
    lateinit var navigation: PharmacyNavigator

    @Inject
    lateinit var modelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var reminderLegalInfoScreen: LegalInfoDialog

    @Inject
    lateinit var cannotAddNarcoticDrugScreen: PreorderBlockedDialog

    @Inject
    lateinit var packagingExtractor: PackagingExtractor

    /**
     * Nullable, because the no-argument newInstance stores null here. showItemDetails assigns it
     * on every details event, and refreshItemState does nothing while it is still null.
     */
    private var detailsItem: ItemDetailsView? by argument("KEY_ITEM")

    /**
     * Gates the note editor in setEditMode. The note container click in showItemDetails opens a
     * nested details screen with this set to true.
     */
    private var allowFreetextEdit: Boolean by argument("KEY_ALLOW_FREETEXT_EDIT")

    private lateinit var viewModel: DrugDetailsViewModel

    /**
     * Starts as an already-disposed Disposable, so resetSubscription and onDestroyView can call
     * dispose without a null check.
     */
    private var pendingSubscription: Disposable = Disposables.disposed()

    /**
     * Lazy, so the context check runs once on first access, which is in onViewCreated while the
     * fragment is attached. When true, toolbar back finishes the activity; otherwise the
     * navigation icon is removed.
     */
    private val isDetailsActivity: Boolean by lazy { context is DrugDetailsActivity }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment through the injected factory. It must be assigned before any
        // observer is registered and before onResume calls refreshItemState.
        viewModel = ViewModelProviders.of(this, modelFactory)[DrugDetailsViewModel::class.java]

        // Every observer is tied to viewLifecycleOwner, so none runs after onDestroyView, when the
        // requireView calls inside them would throw.
        viewModel.alreadyInFavoritesEvent().observe(viewLifecycleOwner, Observer { findCallback()?.itemAlreadyInFavorites(it) })
        // The note section is always refreshed; the header and detail sections are filled only
        // when the item carries a drug and reports isDrug().
        viewModel.itemDetailsEvent().observe(viewLifecycleOwner, Observer {
            showItemDetails(it)

            val drug = it.item.drug
            if (drug != null && it.item.isDrug()) {
                showDrugHeader(drug)
                showDrugDetails(drug.details)
            }
        })
        // After a save, confirm is disabled. The note watchers enable it again once the fields
        // differ from the item passed to bindNoteWatchers.
        viewModel.noteUpdatedEvent().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<AppCompatTextView>(R.id.button_confirm)?.isEnabled = false
            findCallback()?.onNoteUpdated(detailsItem!!.item)
        })
        // PromptState shows the error dialog. FinishedState sets activity result 9, the same code
        // onActivityResult checks together with request code 111.
        viewModel.dialogEvent().observe(viewLifecycleOwner, Observer {
            when (it) {
                RatingManager.DialogResult.PromptState -> ErrorDialogs.show(fragmentManager!!)
                RatingManager.DialogResult.FinishedState -> activity?.setResult(9)
            }
        })
        // Only FinishedState shows a dialog here; any other result is ignored.
        viewModel.finishedDialogEvent().observe(viewLifecycleOwner, Observer {
            if (it == RatingManager.DialogResult.FinishedState) {
                ErrorDialogs.show(fragmentManager!!)
            }
        })
        // Reminder state changes are handled by a separate observer object that is given both the
        // view model and this fragment.
        viewModel.reminderStateEvent().observe(viewLifecycleOwner, ReminderStateObserver(viewModel, this))
        viewModel.addedToFavoritesEvent().observe(viewLifecycleOwner, Observer { findCallback()?.onAddedToFavorites(detailsItem!!.item) })
        viewModel.removedFromFavoritesEvent().observe(viewLifecycleOwner, Observer { findCallback()?.onRemovedFromFavorites(detailsItem!!.item) })
        viewModel.openPreorderEvent().observe(viewLifecycleOwner, Observer {
            MainActivity.launch(
                requireContext(),
                getString(AppNavigation.PREORDER.intentNavigationUri)
            )
        })

        // The event carries a pharmacy and a contact type. PHONE dials pharmacy.phone and every
        // other type sends an email. Messages reported by either helper appear as short toasts.
        viewModel.pharmacyContactEvent().observe(viewLifecycleOwner, Observer { (pharmacy, contactType) ->
            val context = requireContext()
            if (contactType == DrugDetailsViewModel.ContactType.PHONE)
                dialPhone(
                    context,
                    pharmacy.phone
                ) { message -> Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show() }
            else
                sendPharmacyEmail(
                    context,
                    pharmacy
                ) { message -> Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show() }
        })

        viewModel.reminderVisibleEvent().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<View>(R.id.drug_action_add_reminder).setVisible(it)
        })
        viewModel.openRemindersEvent().observe(viewLifecycleOwner, Observer {
            navigation.openReminders()
        })
        viewModel.favoriteVisibleEvent().observe(viewLifecycleOwner, Observer {
            // A null value is treated as false, so the delete-favourite item is hidden.
            requireView().findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.delete_favourite)?.isVisible = it ?: false
        })

        // Each refresh disposes the previous dialog subscription before showing the
        // blocked-preorder dialog again, so only one subscription is held at a time.
        viewModel.refreshEvent().observe(viewLifecycleOwner, Observer {
            resetSubscription()
        })

        viewModel.loadingEvent().observe(viewLifecycleOwner, Observer {
            requireView().findViewById<LoadingLayout>(R.id.uiDrugDetailsLoadingLayout).isLoadingVisible = it
        })

        // Requested only after every observer above is registered.
        viewModel.loadDetails()

        // Both leaflet placeholders start hidden; showDistributionState shows them again when a
        // drug has a distribution state but no leaflet.
        requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<TextView>(R.id.drug_details_no_leaflet).setVisible(false)
        requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<ImageView>(R.id.empty_view).setVisible(false)

        // The portrait and landscape reservation views both add the current item to the cart.
        // listOfNotNull skips whichever view the current layout lacks.
        getActionViews().forEach {
            it.setOnClickListener { viewModel.addItemToCart(detailsItem!!.item) }
        }

        // When embedded in another host, the collapsing toolbar shows no back icon, because
        // closeIfDetailsActivity would do nothing there.
        if (!isDetailsActivity) {
            view.findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar).customToolbar.navigationIcon = null
        }

        requireView().findViewById<View>(R.id.drug_action_add_reminder).setOnClickListener { this.addReminder() }
        // toolbarHelper comes from the base class and binds the same two add buttons that get new
        // click listeners just below.
        toolbarHelper.bindAddButtons(
            requireView().findViewById(R.id.drug_action_add),
            requireView().findViewById(R.id.drug_action_add_land)
        )
        // setOnClickListener replaces any click listener set on these views before, so these
        // buttons mark the item as a favorite and show a toast.
        listOfNotNull(
            requireView().findViewById<AppCompatTextView>(R.id.drug_action_add),
            requireView().findViewById<AppCompatTextView>(R.id.drug_action_add_land)
        ).forEach {
            it.setOnClickListener {
                viewModel.setFavorite(true)
                CustomToast.FACTORY.makeToastFromResource(requireContext(), R.string.drug_details_added_to_favorites).show()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.button_confirm)?.setOnClickListener { saveNote() }

        // The name field (input_1) is hidden, but buildNoteDraft still reads it. showItemDetails
        // fills it with the stored name, so the name is kept in every saved draft.
        requireView().findViewById<ExtendedInputLayout>(R.id.input_1)?.setVisible(false)
        requireView().findViewById<ExtendedInputLayout>(R.id.input_2)?.setVisible(true)
        requireView().findViewById<ExtendedInputLayout>(R.id.input_3)?.setVisible(true)

        // Binds against the item from the arguments first; showItemDetails rebinds once the view
        // model delivers an item.
        bindNoteWatchers(getCurrentItem())

        // Back navigation finishes the activity only when hosted in DrugDetailsActivity.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { closeIfDetailsActivity() }
        requireView().findViewById<Toolbar>(R.id.toolbar)?.inflateMenu(R.menu.drug_details)
        requireView().findViewById<Toolbar>(R.id.toolbar)?.setOnMenuItemClickListener { onMenuItemSelected(it) }
        toolbarHelper.bindReservationButtons(
            requireView().findViewById(R.id.drug_action_reservation),
            requireView().findViewById(R.id.button_confirm)
        )
        toolbarHelper.bindCollapsingToolbar(
            requireView().findViewById(R.id.collapsing_toolbar)
        )
    }

    override fun onResume() {
        super.onResume()
        refreshItemState()
    }

    /**
     * Request code 111 with result 9 tells the view model the user came back from the nested
     * editing screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == 9) {
            viewModel.onReturnedFromEdit()
        }
    }

    /**
     * Disposes the blocked-preorder dialog subscription together with the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        pendingSubscription.dispose()
    }

    /**
     * The Elvis chain returns the first candidate that implements Callback, or null, in which case
     * the event is dropped.
     */
    private fun findCallback(): Callback? =
        parentFragment as? Callback ?: targetFragment as? Callback ?: activity as? Callback

    /**
     * Returns null when the note container or the field is missing, and FreetextParser receives
     * that null.
     */
    private fun getFirstInputText(): String? {
        return requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note_container)?.findViewById<ExtendedInputLayout>(R.id.input_1)?.text?.toString()
    }

    private fun getSecondInputText(): String? {
        return requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note_container)?.findViewById<ExtendedInputLayout>(R.id.input_2)?.text?.toString()
    }

    private fun getThirdInputText(): String? {
        return requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note_container)?.findViewById<ExtendedInputLayout>(R.id.input_3)?.text?.toString()
    }

    private fun getCurrentItem(): Item? {
        return detailsItem?.item
    }

    /**
     * Argument order is name, for-whom, free text, matching how showItemDetails fills input_1,
     * input_2 and input_3.
     */
    private fun buildNoteDraft(): FreetextParser {
        return FreetextParser(
            getFirstInputText(),
            getSecondInputText(),
            getThirdInputText()
        )
    }

    private fun getActionViews(): List<View> {
        return listOfNotNull(
            requireView().findViewById<AppCompatTextView>(R.id.drug_action_reservation),
            requireView().findViewById<ImageView>(R.id.drug_action_reservation_land)
        )
    }

    /**
     * Called from onResume, so details are reloaded each time the fragment resumes, once an item
     * is known.
     */
    override fun refreshItemState() {
        detailsItem?.let {
            viewModel.refreshDetails(it)
        }
    }

    /**
     * Uses !!, so it expects detailsItem to be set before the reminder button is clicked.
     */
    private fun addReminder() {
        viewModel.savePendingReminder(detailsItem!!.item)
    }

    /**
     * Compares serialized forms, so any edit that serializes back to the stored note, such as
     * retyping the original text, counts as unchanged. With a null item the baseline is the empty
     * string, so any draft with a non-empty serialization counts as changed.
     */
    private fun isNoteChanged(item: Item?): Boolean {
        return buildNoteDraft().serialize() != (item?.run { FreetextParser.of(this).serialize() } ?: "")
    }

    /**
     * The coordinator is made visible here as well as in showDrugHeader, so non-drug items also
     * become visible.
     */
    private fun showItemDetails(itemDetails: ItemDetailsView) {
        requireView().findViewById<CoordinatorLayout>(R.id.coordinator).visibility = View.VISIBLE

        detailsItem = itemDetails
        // Tapping the note opens a new details screen for the same item with free-text editing
        // allowed.
        requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note)?.setOnClickListener { DrugDetailsActivity.launcher.startDrugDetails(this, itemDetails, true) }

        // Parsed once, then used for both the read-only labels and the three input fields.
        val freetext = FreetextParser.of(itemDetails.item)

        requireView().findViewById<TextView>(R.id.uiDrugDetailsForWho)?.setTextOrGone(freetext.forWhom)
        requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note_container)?.apply {
            findViewById<ExtendedInputLayout>(R.id.input_1)?.setText(freetext.name)
            findViewById<ExtendedInputLayout>(R.id.input_2)?.setText(freetext.forWhom)
            findViewById<ExtendedInputLayout>(R.id.input_3)?.setText(freetext.freeText)
        }
        requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note)?.apply {
            findViewById<AppCompatTextView>(R.id.subtitle)?.setTextOrGone(freetext.freeText)
        }

        // Rebinding is needed because each watcher captures the item used as the baseline for
        // isNoteChanged.
        bindNoteWatchers(itemDetails.item)
    }

    /**
     * The last watcher added is kept in the field's tag and removed before the new one is added.
     * Repeated details events therefore leave each field with one watcher from this method.
     */
    private fun bindNoteWatchers(item: Item?) {
        val watcher = createNoteWatcher(item)
        listOfNotNull(
            requireView().findViewById<ExtendedInputLayout>(R.id.input_2),
            requireView().findViewById<ExtendedInputLayout>(R.id.input_3)
        ).forEach {
            (it.getTag(R.id.tagged_watcher) as? TextWatcher)?.let { textWatcher -> it.removeTextWatcher(textWatcher) }
            it.addTextWatcher(watcher)
            it.setTag(R.id.tagged_watcher, watcher)
        }
    }

    /**
     * On every text change, recomputes whether confirm is enabled by comparing against the
     * captured item.
     */
    private fun createNoteWatcher(item: Item?) = TextWatcherAdapter {
        requireView().findViewById<AppCompatTextView>(R.id.button_confirm)?.isEnabled = isNoteChanged(item)
    }

    private fun showDrugHeader(drug: Drug) {
        requireView().findViewById<CoordinatorLayout>(R.id.coordinator).visibility = View.VISIBLE

        requireView().findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar)?.customToolbar?.setTitle(drug.name)
        requireView().findViewById<AppBarLayout>(R.id.appbar)?.run {
            findViewById<TextView>(R.id.uiDrugDetailsTitle)?.setText(drug.name)
        }

        // group_3 is shown as the placeholder until the image loads.
        Picasso.get().load(drug.getImageUrl()).placeholder(R.drawable.group_3)
            .into(requireView().findViewById<ImageView>(R.id.toolbar_image))
    }

    private fun showDrugDetails(details: DrugDetails) {
        // Deferred until the container has been laid out. The runnable checks the view because the
        // view may be destroyed by the time it runs. Packaging info below is set right away,
        // not deferred.
        requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).post {
            if (view != null) {
                showMetadata(details)
                showLeafletSection(details)
                // Selling state id 3 shows the prescription limitation text; any other id, or no
                // selling state, hides it.
                if (details.sellingState?.id == 3)
                    requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsLimitation).apply {
                        visibility = View.VISIBLE
                        setText(R.string.drug_details_salestate_prescription)
                    }
                else
                    requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsLimitation).visibility = View.GONE
            }
        }
        // Runs at once, before the posted block above.
        showPackagingInfo(details)
    }

    /**
     * The portrait reservation button is disabled, but the landscape icon is hidden instead.
     */
    private fun setReservationEnabled(enabled: Boolean) {
        requireView().findViewById<TextView>(R.id.drug_action_reservation)?.apply { isEnabled = enabled }
        requireView().findViewById<ImageView>(R.id.drug_action_reservation_land)?.also {
            it.setVisible(enabled)
        }
    }

    /**
     * Priority order: leaflets come first, a distribution note is shown only when there is no
     * leaflet, and otherwise both the leaflet container and the empty view are hidden. Reservation
     * is toggled only in the distribution branch.
     */
    private fun showLeafletSection(details: DrugDetails) {
        if (details.hasProductLeaflet) {
            showLeaflets(details)
        } else if (details.hasDistributionState) {
            showDistributionState(details)
            setReservationEnabled(details.isInDistribution)
        } else {
            requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<LinearLayout>(R.id.drug_details_leaflet_container).setVisible(false)
            requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<ImageView>(R.id.empty_view).setVisible(false)
        }
    }

    private fun showDistributionState(details: DrugDetails) {
        requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<ImageView>(R.id.empty_view).setVisible(true)
        val noteView = requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<TextView>(R.id.drug_details_no_leaflet).apply { setVisible(true) }
        noteView.setText(
            getString(
                when (details.distributionState?.id) {
                    2 -> R.string.drug_discontinued_description
                    3 -> R.string.drug_withdrawn_description
                    else -> R.string.drug_in_distribution_no_leaflet
                }
            )
        )
    }

    private fun showLeaflets(details: DrugDetails) {
        val leafletsView = requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<LinearLayout>(R.id.drug_details_leaflet_container)
        // The container is cleared first, so repeated details events do not duplicate entries.
        leafletsView.removeAllViews()
        // Dosage form images are added before the leaflet items, so they appear above them.
        if (details.hasDosageInfo) {
            addDosageFormImages(leafletsView, details.dosageFormImages.orEmpty())
        }
        details.productLeaflet.orEmpty().map { inflateLeafletItem(it) }.forEach { leafletsView.addView(it) }
    }

    /**
     * packagingExtractor is called as a function. Blank text hides the view, but the text is still
     * set either way.
     */
    private fun showPackagingInfo(details: DrugDetails) =
        requireView().findViewById<TextView>(R.id.uiDrugPackagingInfo)
            .let { view ->
                val packagingText = packagingExtractor(details)
                view?.setVisible(packagingText.isNotBlank())
                view?.setText(packagingText)
            }

    private fun showMetadata(details: DrugDetails) {
        // If there is metadata, each sub-section sets its own title and value visibility and the
        // parent's visibility is left as it is. If there is none, the parent is hidden.
        if (details.hasMetaData) {
            showVendor(details)
            showSellingState(details)
            showActiveIngredients(details)
            showOtherIngredients(details)
            showDosageForm(details)
        } else {
            requireView().findViewById<LinearLayout>(R.id.uiDrugDetailsMetadataParent).setVisible(details.hasMetaData)
        }
    }

    private fun showVendor(details: DrugDetails) {
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsVendorTitle).setVisible(details.hasVendorInfo)
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsVendorValue).setVisible(details.hasVendorInfo)
        if (details.hasVendorInfo) {
            requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsVendorValue).apply {
                // Each vendor entry has its HTML markup removed with Html.fromHtml, and entries
                // are joined one per line; for example, "A &amp; B" becomes "A & B".
                text = details.vendor.map { Html.fromHtml(it).toString() }.joinToString("\n")
            }
        }
    }

    private fun showSellingState(details: DrugDetails) {
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsSellingStateTitle).setVisible(details.hasSellingState)
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsSellingStateValue).setVisible(details.hasSellingState)
        if (details.hasSellingState) {
            requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsSellingStateValue).text = details.sellingState?.title.orEmpty()
        }
    }

    private fun showActiveIngredients(details: DrugDetails) {
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsActiveIngredientsTitle).setVisible(details.hasActiveIngredients)
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsActiveIngredientsValue).setVisible(details.hasActiveIngredients)

        if (details.hasActiveIngredients) {
            requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsActiveIngredientsValue).apply {
                // Keeps only ingredients with hasInfo, maps each through IngredientMapper, and
                // prefixes each line with "• ". If no ingredient has info, the title stays visible
                // over an empty value.
                text = details.activeIngredients.filter { it.hasInfo }.map(extendedIngredientsMapper).joinToString("\n") { "• $it" }
            }
        }
    }

    private fun showOtherIngredients(details: DrugDetails) {
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsOtherIngredientsTitle).setVisible(details.hasOtherIngredients)
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsOtherIngredientsValue).setVisible(details.hasOtherIngredients)

        if (details.hasOtherIngredients) {
            requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsOtherIngredientsValue).apply {
                // Uses the same filter, mapper and bullet format as the active ingredients.
                text = details.otherIngredients.filter { it.hasInfo }.map(extendedIngredientsMapper).joinToString("\n") { "• $it" }
            }
        }
    }

    private fun showDosageForm(details: DrugDetails) {
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsDosageFormTitle).setVisible(details.hasDosage)
        requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsDosageFormValue).setVisible(details.hasDosage)
        if (details.hasDosage) {
            requireView().findViewById<AppCompatTextView>(R.id.uiDrugDetailsDosageFormValue).apply {
                // A null dosage form gives empty text even though the title is visible.
                text = details.dosageForm?.name.orEmpty()
            }
        }
    }

    /**
     * Adds one DosageFromImagesView per entry, in list order.
     */
    private fun addDosageFormImages(target: ViewGroup, images: List<DosageFormImageInfo>) {
        images.forEach {
            target.addView(DosageFromImagesView(target.context).also { image -> image.dosageFormImageInfo = it })
        }
    }

    /**
     * Inflates against the leaflet container so layout params apply, but with attachToRoot false;
     * showLeaflets adds the view itself.
     */
    private fun inflateLeafletItem(productLeaflet: ProductLeaflet): View {
        val inflater = layoutInflater
        val leafletItemView = inflater.inflate(
            R.layout.li_leaflet_item,
            requireView().findViewById<LinearLayout>(R.id.leaflet_and_packagings_container).findViewById<LinearLayout>(R.id.drug_details_leaflet_container),
            false
        )
        leafletItemView.findViewById<AppCompatTextView>(R.id.heading_title).text = productLeaflet.heading.orEmpty()

        // With no sections, the expand icon is hidden and the whole item is disabled, so it cannot
        // be expanded.
        if (productLeaflet.sections.isNotEmpty()) {
            // The fold starts from "" and appends one block per section; sections (H1, C1) and
            // (H2, C2) give "<br><b>H1</b><br><br>C1<br><b>H2</b><br><br>C2". A null heading or
            // content becomes empty.
            val contentBuilder = productLeaflet.sections.fold("") { acc, section -> "$acc<br><b>${section.heading.orEmpty()}</b><br><br>${section.content.orEmpty()}" }
            leafletItemView.findViewById<SupportForceOverlappingRenderingHtmlTextView>(R.id.section_content).setHtml(contentBuilder)
        } else
            leafletItemView.findViewById<ImageView>(R.id.expand_icon).setVisible(false)
                .also { leafletItemView.isEnabled = false }
        return leafletItemView
    }

    /* Drug options */

    private fun onMenuItemSelected(item: MenuItem?): Boolean {
        // Returns true only for the three handled ids. A null item or any other id returns false,
        // so the toolbar does not treat it as consumed.
        when (item?.itemId) {
            R.id.delete_favourite -> viewModel.setFavorite(false)
            R.id.call_pharmacy -> viewModel.callPharmacy()
            R.id.email_pharmacy -> viewModel.emailPharmacy()
            else -> return false
        }
        return true
    }

    private fun saveNote() {
        // Saves the serialized draft; when the save succeeds, noteUpdatedEvent disables confirm
        // and notifies the Callback.
        viewModel.saveNoteDraft(buildNoteDraft().serialize())
    }

    private fun setEditMode(editMode: Boolean) {
        TransitionManager.beginDelayedTransition(requireView().findViewById<AppBarLayout>(R.id.appbar))
        requireView().findViewById<ConstraintLayout>(R.id.drug_edit_note)?.setVisible(allowFreetextEdit && editMode)

        when {
            editMode -> {
                val collapsed = AppBarUtils.isCollapsed(requireView().findViewById<AppBarLayout>(R.id.appbar))
                requireView().findViewById<FrameLayout?>(R.id.drug_action_bar)?.visibility = View.GONE
                requireView().findViewById<LinearLayout?>(R.id.add_button_smartphone)?.visibility = View.GONE
                requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(!collapsed)
            }
            else -> {
                requireView().findViewById<FrameLayout?>(R.id.drug_action_bar)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout?>(R.id.add_button_smartphone)?.visibility = View.VISIBLE
            }
        }
        requireView().findViewById<ConstraintLayout?>(R.id.drug_edit_note_container)?.setVisible(allowFreetextEdit && editMode)

        Handler().post { view?.findViewById<ViewGroup?>(R.id.coordinator)?.requestLayout() }

        requireView().findViewById<Toolbar>(R.id.toolbar)?.menu?.findItem(R.id.delete_favourite)?.setVisible(editMode)
    }

    private fun resetSubscription() {
        // Disposes the old subscription before replacing it, so a pending dialog does not outlive
        // the new one.
        pendingSubscription.dispose()
        pendingSubscription = cannotAddNarcoticDrugScreen.show()
    }

    private fun closeIfDetailsActivity() {
        if (isDetailsActivity) {
            activity?.finish()
        }
    }

    companion object Factory {

        /**
         * apply returns the fragment with both arguments already stored under the keys the
         * delegates above read.
         */
        fun newInstance(item: ItemDetailsView?, allowFreetextEdit: Boolean) = DrugDetailsFragment().apply {
            withArguments("KEY_ITEM" to item, "KEY_ALLOW_FREETEXT_EDIT" to allowFreetextEdit)
        }

        /**
         * Creates an instance with no item and free-text editing turned off.
         */
        fun newInstance() = newInstance(null, false)
    }

}
