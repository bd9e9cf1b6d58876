/*
 * Runs a full-screen drug search that ends by handing one or more Items to a Callback and closing
 * itself. Typed text goes to the view model on every change and as a search on the keyboard's
 * search action; results fill the list, and drug details load behind a cancellable progress dialog
 * shown when selectedPzn changes. Action rows built from the view model's search methods open
 * barcode scan, photo, note or list pickers, which report back through the callback methods here
 * or through onActivityResult. Focus on the search field switches between two ConstraintSets, and
 * searchFocused is the shared state that the back key, the navigation icon and text clearing all
 * consult. Screen-event calls with searchScreen go to the view model at fixed points of this flow.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.balysv.materialmenu.MaterialMenuDrawable

import norlator.mobile.wub.de.apothekeelixier.commons.ErrorDialog
import norlator.mobile.wub.de.apothekeelixier.commons.NotFoundDialog
import norlator.mobile.wub.de.apothekeelixier.commons.RetryConnectionDialog
import norlator.mobile.wub.de.apothekeelixier.modules.barcode.business.BarcodeManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.FreeTextOption
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.photo.business.PhotoManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ListDividerDecoration
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.resolveDrawable
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.PictureSelectDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.NoteCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DrugSubtitleFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.DrugSelectFragment
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionCallback
import norlator.mobile.wub.de.apothekeelixier.utils.PermissionHelper
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.ConnectionException
import norlator.mobile.wub.de.apothekeelixier.utils.retrofit.isNotFoundError

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

import java.io.File

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugSearchFragment : FullscreenDialogFragment(R.layout.drug_search),
        DrugPackagesDialog.Callback,
        NoteCreateFragment.Callback,
        VoiceInputDialog.Callback,
        PhotoCreateFragment.Callback,
        DrugSelectFragment.Callback {

    /**
     * Used in onViewCreated to obtain the DrugSearchViewModel; as a lateinit it must be injected
     * before the view is created.
     */
    @Inject
    internal lateinit var viewModelFactory: ViewModelProvider.Factory
    @Inject
    lateinit var barcodeManager: BarcodeManager
    @Inject
    lateinit var photoManager: PhotoManager
    @Inject
    internal lateinit var subtitleExtractor: DrugSubtitleFormatter

    /**
     * Each of these reads a key that createInstance writes, so instances should come from create.
     */
    internal val photoOptionEnabled: Boolean by argument(KEY_PHOTO_OPTION)
    internal val freeTextOption: FreeTextOption by argument(KEY_FREETEXT_OPTION)
    internal val fromListOptionEnabled: Boolean by argument(KEY_FROMLIST_OPTION)
    /**
     * Per-method title string resources; a method found here replaces its default titleRes in
     * createActionView.
     */
    private val customOptionTitles: Map<DrugSearchViewModel.SearchMethod, Int> by argument(KEY_CUSTOM_OPTION_TITLES)
    private val listMultiSelect: Boolean by argument(KEY_LIST_MULTI_SELECT)
    private val listReturnItemsImmediately: Boolean by argument(KEY_LIST_RETURN_IMMEDIATELY)
    private val listBottomButtonVisible: Boolean by argument(KEY_LIST_BUTTON_VISIBLE)
    private val listBottomButtonText: Int by argument(KEY_LIST_BUTTON_TEXT)
    private val allowRating: Boolean by argument(KEY_ALLOW_RATING)
    /**
     * Passed to every screen-event call on the view model and to DrugSelectFragment.
     */
    private val searchScreen: SearchScreen by argument(KEY_SEARCH_SCREEN)
    private val canSelectOutOfDistributionDrugs: Boolean by argument(KEY_CAN_SELECT_OUT_OF_DISTRIBUTION)

    /**
     * Resolved on every read; context!! throws if the fragment is detached, so read it only while
     * attached, as setupViews does.
     */
    private val widgetPrimaryColor: Int
        get() {
            return ContextCompat.getColor(context!!, R.color.widget_primary)
        }
    /**
     * Snapshot of search_contents as inflated, taken in setupViews and applied when the search
     * field loses focus.
     */
    private val constraintSet = ConstraintSet()
    /**
     * Layout for the focused state, derived in setupViews from the same inflated layout.
     */
    private val searchConstraints = SearchConstraints()

    /**
     * Built on first read, which is setupViews attaching it to the list; DrugAdapterProvider can
     * be the lazy initializer because it is a function returning the adapter.
     */
    private val drugAdapter: TypedViewHolderAdapter<Drug> by lazy(DrugAdapterProvider(this))

    /**
     * Assigned in onViewCreated after setupViews; the listeners installed there reach it only when
     * they fire.
     */
    internal lateinit var viewModel: DrugSearchViewModel

    /**
     * Non-null only between showDownloadProgress and dismissProgressDialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Mirrors the search field's focus and changes only in setSearchFocused; the back key and
     * navigation icon branch on it.
     */
    private var searchFocused: Boolean = false
    /**
     * Absolute path of the camera's target file, set by PhotoCaptureClickListener before the
     * camera starts and read when REQUEST_PHOTO_TAKE returns.
     */
    internal var tempPhotoPath: String? = null

    /**
     * Looked up on each read: parent fragment first, then target fragment, then activity; null if
     * none implements Callback.
     */
    private val callback: Callback?
        get() {
            return (parentFragment as? Callback)
                    ?: (targetFragment as? Callback)
                    ?: activity as? Callback
        }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the photo path so a recreated fragment can still find the camera's file; it is
        // restored at the end of onViewCreated.
        outState.putString("tmp_filepath", tempPhotoPath)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews needs the inflated view and must clone the initial layout before any focus
        // change applies a constraint set.
        setupViews()
        viewModel = ViewModelProviders.of(this, viewModelFactory)[DrugSearchViewModel::class.java]
        viewModel.pharmacyConfigLiveData.observe(viewLifecycleOwner, PharmacyConfigObserver(viewModel, this))
        viewModel.searchMethodsLiveData.observe(viewLifecycleOwner, Observer<List<DrugSearchViewModel.SearchMethod>> {
            // Null or empty lists leave the current action rows in place; any other list rebuilds
            // them.
            it?.takeIf { it.isNotEmpty() }?.let(::renderActionItems)
        })
        viewModel.selectedDrugLiveData.observe(viewLifecycleOwner, object : Observer<Drug> {
            override fun onChanged(drug: Drug) {
                // The packages dialog targets this fragment so its callbacks come back here.
                DrugPackagesDialog.create(drug).apply {
                    setTargetFragment(this@DrugSearchFragment, 0)
                    show(this@DrugSearchFragment.fragmentManager!!, DrugPackagesDialog::class.java.name)
                }
            }
        })
        viewModel.selectedPzn.observe(viewLifecycleOwner, Observer<String> {
            // The progress dialog is closed by the error or details observers, or in
            // onDestroyView; cancelling it cancels the request.
            showDownloadProgress()
        })
        viewModel.drugDetailsErrorLiveData.observe(viewLifecycleOwner, Observer<Pair<String, Throwable>> {
            dismissProgressDialog()
            val (pzn, error) = it
            val context = requireContext()
            // Example: a ConnectionException for PZN "123" offers a retry that calls
            // loadDrugDetails("123") again; a not-found error shows the not-found dialog; anything
            // else shows the generic error.
            when {
                error is ConnectionException -> RetryConnectionDialog(context, {
                    viewModel.loadDrugDetails(pzn)
                }).showConnectionRetry()
                isNotFoundError(error) -> NotFoundDialog(context).showNotFound()
                else -> ErrorDialog(context).showError()
            }
        })
        viewModel.drugDetailsLiveData.observe(viewLifecycleOwner, Observer<Pair<String, Item>> {
            dismissProgressDialog()
            viewModel.onScreenPause(searchScreen)
            // Loaded details end the search: the Item goes to the callback and the fragment
            // dismisses itself.
            returnItem(it.second)
        })
        viewModel.searchResultsLiveData.observe(viewLifecycleOwner, Observer<List<Drug>> {
            it?.let {
                // Null is ignored, but an empty list still replaces the items and clears old
                // results; only a non-empty list triggers onScreenClose.
                drugAdapter.setItems(it)
                if (it.isNotEmpty()) {
                    viewModel.onScreenClose(searchScreen)
                }
            }
        })
        viewModel.loadingLiveData.observe(viewLifecycleOwner, Observer<Boolean> {
            // A null value hides the indicator, since only true shows it.
            requireView().findViewById<ProgressBar>(R.id.pb_loading_indicator).isVisible = it == true
        })
        // Runs on every view creation, including after recreation, so the pharmacy config is
        // requested again each time.
        viewModel.onScreenExit(searchScreen)
        viewModel.loadPharmacyConfig()
        // A fresh start has no saved state and keeps tempPhotoPath null.
        if (savedInstanceState != null) {
            tempPhotoPath = savedInstanceState.getString("tmp_filepath")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {

            override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-up of back is handled here; every other event, including back
                // key-down, returns false and gets the dialog's default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    // Example: focused with text, the first back clears text and focus and is
                    // consumed; with focus gone searchFocused is false, so the next back returns
                    // false and the dialog handles it.
                    if (searchFocused) {
                        clearSearchText()
                        // clearSearchText only drops focus when the field is already empty, so
                        // focus is cleared here as well.
                        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).clearFocus()
                        return true
                    }
                    return false
                }
                return false
            }
        })
        return dialog
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results of all three requests are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            PHOTO_GALLERY_REQUEST -> {
                val galleryFile = photoManager.handleGalleryResult(data)
                // Null means the chosen gallery item could not be used; only a toast is shown and
                // the search stays open.
                if (galleryFile == null) {
                    Toast.makeText(requireContext(), R.string.toast_invalid_file_choosen, Toast.LENGTH_LONG).show()
                } else {
                    PhotoCreateFragment.newInstance(galleryFile.name, allowRating).apply {
                        setTargetFragment(this@DrugSearchFragment, 0)
                        show(this@DrugSearchFragment.fragmentManager!!, PhotoCreateFragment::class.java.name)
                    }
                }
            }
            REQUEST_PHOTO_TAKE -> {
                val path = tempPhotoPath
                // Without a saved path there is no file to read, so the result is dropped.
                if (path.isNullOrEmpty()) {
                    return
                }
                val file = photoManager.handlePhotoResult(data, File(path))
                PhotoCreateFragment.newInstance(file.name, allowRating).apply {
                    setTargetFragment(this@DrugSearchFragment, 0)
                    show(this@DrugSearchFragment.fragmentManager!!, PhotoCreateFragment::class.java.name)
                }
            }
            MY_BARCODE_REQUEST_CODE -> {
                // Null means the scan gave no usable code; an error dialog is shown instead of
                // loading details.
                val pzn = barcodeManager.handleResult(data)
                if (pzn != null) {
                    viewModel.onScreenEnter(searchScreen)
                    viewModel.loadDrugDetails(pzn)
                } else {
                    DialogUtils.DialogFactory(requireActivity()).setMessage(R.string.barcode_error).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        // Closes the progress dialog first so it does not outlive the view.
        dismissProgressDialog()
        super.onDestroyView()
    }

    /**
     * The chosen items are returned as they are and end the search.
     */
    override fun onItemsSelected(items: List<Item>) {
        this.returnItems(items)
    }

    override fun onCanceled() {
        // do nothing
    }

    override fun onPhotoItemCreated(photoItem: Item) {
        viewModel.onScreenOpen(searchScreen)
        returnItem(photoItem)
    }

    override fun onNoteCreated(noteItem: Item) {
        returnItem(noteItem)
    }

    override fun onVoiceResult(text: String) {
        // setText runs the TextWatcher, so the view model gets the spoken text as a query; the
        // caret moves to the end and focus switches the layout into search mode.
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).setText(text)
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).setSelection(text.length)
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).requestFocus()
    }

    override fun onDrugSelected(pzn: String) {
        // Same details path as a barcode scan, but without the onScreenEnter call.
        viewModel.loadDrugDetails(pzn)
    }

    private fun setSearchFocused(focused: Boolean) {
        // Repeated calls with the same state return early, so the animation and keyboard hiding
        // run once per change.
        if (searchFocused == focused) {
            return
        }
        with(requireView().findViewById<TextView>(R.id.drug_search_title)) {
            // The title shows only on tablets and only while the field is unfocused.
            isVisible = !focused && deviceType.isTablet()
        }
        searchFocused = focused
        if (!focused) {
            ViewUtils.hideKeyboard(this)
        }
        // The layout change is delayed 200 ms; view? guards against the view being gone by then,
        // and inside the block the view was just found, so requireView succeeds.
        view?.postDelayed({
            view?.findViewById<ConstraintLayout>(R.id.search_contents)?.let { layout ->
                TransitionManager.beginDelayedTransition(layout)
                // Example: focused true applies searchConstraints, showing results and hiding
                // action rows; false restores the inflated snapshot.
                val set = if (focused) searchConstraints else constraintSet
                set.applyTo(layout)
                (requireView().findViewById<ImageView>(R.id.search_background)?.drawable as? TransitionDrawable)?.let {
                    SearchBackgroundTransition.animate(it, focused)
                }
                (requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon as MaterialMenuDrawable)
                        .animateIconState(
                                if (focused) MaterialMenuDrawable.IconState.ARROW else MaterialMenuDrawable.IconState.X)
            }
        }, 200)
    }

    private fun returnItems(items: List<Item>) {
        // With no callback found the items are dropped, but the fragment still dismisses itself.
        callback?.onItemsReturned(items)
        dismissSelf()
    }

    private fun returnItem(item: Item) {
        returnItems(listOf(item))
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(R.id.drug_search_title).isVisible = deviceType.isTablet()
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action runs a full search; other actions return false and
                // get default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.executeSearch(requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).text.toString())
                    return true
                }
                return false
            }
        })
        requireView().findViewById<ImageView>(R.id.action_voice_search)?.setOnClickListener {
            requestVoiceSearch()
        }
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // do nothing
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // do nothing
            }

            override fun afterTextChanged(s: Editable?) {
                // Every edit, including clearing and voice input, reports the field's full current
                // text as a query.
                s?.let { viewModel.onQueryChanged(it.toString()) }
            }
        })
        // Both sets come from the layout as inflated, before any focus change applies either of
        // them.
        constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.search_contents))
        searchConstraints.applySearchLayout(requireView().findViewById<ConstraintLayout>(R.id.search_contents))
        requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // Gaining focus also reports onScreenStart; losing it only reverts the layout.
                setSearchFocused(hasFocus)
                if (hasFocus) {
                    viewModel.onScreenStart(searchScreen)
                }
            }
        }
        requireView().findViewById<ImageView>(R.id.clear).setOnClickListener {
            clearSearchText()
        }

        requireView().findViewById<RecyclerView>(R.id.search_results).adapter = drugAdapter
        // If the separator drawable cannot be resolved, the decoration is added without
        // setDrawable.
        requireView().findViewById<RecyclerView>(R.id.search_results).addItemDecoration(ListDividerDecoration(activity, LinearLayoutManager.VERTICAL).apply {
            requireView().findViewById<RecyclerView>(R.id.search_results).resolveDrawable(R.drawable.search_results_separator)?.apply {
                setDrawable(this)
            }
        })
        // Starts as X to match the unfocused state; setSearchFocused animates it to ARROW and
        // back.
        MaterialMenuDrawable(activity, widgetPrimaryColor, MaterialMenuDrawable.Stroke.THIN).apply {
            iconState = MaterialMenuDrawable.IconState.X
        }.also {
            requireView().findViewById<Toolbar>(R.id.toolbar).navigationIcon = it
        }
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onNavigationClick() }
        // The toolbar is shown only when showsDialog is true, the same check dismissSelf uses.
        requireView().findViewById<Toolbar>(R.id.toolbar).isVisible = showsDialog
        requireView().findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(ContextCompat.getColor(context!!, R.color.text_primary))
    }

    private fun onNavigationClick() {
        // Clearing focus runs the focus listener, which reverts the layout; only a press while
        // unfocused closes the search.
        if (searchFocused) {
            requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).clearFocus()
        } else {
            dismissSelf()
        }
    }

    private fun clearSearchText() {
        val editText = requireView().findViewById<EditText>(R.id.drug_search_phrase_edit)
        // Two steps: a field with text is emptied first, and an already empty field loses focus.
        if (editText.length() == 0) {
            editText.clearFocus()
        } else {
            editText.setText("")
        }
    }

    private fun dismissSelf() {
        // Nothing happens unless showsDialog is true.
        if (showsDialog) {
            dismiss()
        }
    }

    private fun requestVoiceSearch() {
        // Voice input starts only after RECORD_AUDIO is granted; the voice dialog then targets
        // this fragment.
        PermissionHelper.instance.requestSinglePermission(
                requireActivity(), view as ViewGroup, Manifest.permission.RECORD_AUDIO, getString(R.string.permission_recording), PermissionCallback {
            viewModel.onScreenStop(searchScreen)
            // A new launcher is made per request, so it has no earlier dialog to dismiss.
            VoiceInputLauncher(fragmentManager!!, this@DrugSearchFragment).showVoiceInput()
        })
    }

    private fun openNoteCreate() {
        // Only AllFields shows every note field; every other option shows the title alone.
        val inputFields = if (freeTextOption == FreeTextOption.AllFields) {
            NoteCreateFragment.VisibleInputFields.All
        } else {
            NoteCreateFragment.VisibleInputFields.TitleOnly
        }
        val fragment = NoteCreateFragment.create(inputFields, allowRating)
        viewModel.onScreenShow(searchScreen)
        fragment.setTargetFragment(this, 0)
        fragment.show(fragmentManager!!, NoteCreateFragment::class.java.name)
    }

    private fun launchBarcodeScan() {
        // Scanning starts only after CAMERA is granted; the PZN comes back in onActivityResult
        // under MY_BARCODE_REQUEST_CODE.
        PermissionHelper.instance.requestSinglePermission(requireActivity(), view as ViewGroup, Manifest.permission.CAMERA,
                getString(R.string.permission_camera), PermissionCallback {
            viewModel.onScreenResume(searchScreen)
            barcodeManager.startScan(MY_BARCODE_REQUEST_CODE)
        })
    }

    private fun showOptionsDialog() {
        // Both listeners receive the picture dialog and this fragment; the camera one stores its
        // file path back into tempPhotoPath.
        val dialog = PictureSelectDialog().apply {
            photoClickListener = PhotoCaptureClickListener(this, this@DrugSearchFragment)
            galleryClickListener = GalleryClickListener(this, this@DrugSearchFragment)
        }
        dialog.show(fragmentManager!!, PictureSelectDialog::class.java.name)
    }

    private fun showDrugSelect() {
        viewModel.onScreenHide(searchScreen)
        // The list picker targets this fragment so its callbacks arrive here.
        DrugSelectFragment.newInstance(searchScreen).apply {
            setTargetFragment(this@DrugSearchFragment, 0)
            show(this@DrugSearchFragment.fragmentManager!!, DrugSelectFragment::class.java.name)
        }
    }

    private fun dismissProgressDialog() {
        // A second call finds null and does nothing.
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun renderActionItems(buttons: List<DrugSearchViewModel.SearchMethod>) {
        // Rows are rebuilt from scratch, so a new method list replaces the old rows instead of
        // adding to them.
        requireView().findViewById<LinearLayout>(R.id.items_layout).removeAllViews()
        buttons.forEach {
            requireView().findViewById<LinearLayout>(R.id.items_layout).addView(createActionView(requireView().findViewById(R.id.items_layout), it) {
                // Methods other than these four get a row that does nothing when clicked.
                when (it) {
                    DrugSearchViewModel.SearchMethod.BARCODE -> launchBarcodeScan()
                    DrugSearchViewModel.SearchMethod.PHOTO -> showOptionsDialog()
                    DrugSearchViewModel.SearchMethod.FREETEXT -> openNoteCreate()
                    DrugSearchViewModel.SearchMethod.FROM_LIST -> showDrugSelect()
                    else -> { /* pass */ }
                }
            })
        }
    }

    private fun createActionView(parent: ViewGroup, type: DrugSearchViewModel.SearchMethod, clickListener: (type: DrugSearchViewModel.SearchMethod) -> Unit): View {
        val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.li_search_action, parent, false)
        // Example: if customOptionTitles maps BARCODE to a resource, the BARCODE row shows that
        // string while other rows keep their titleRes.
        itemView.findViewById<TextView>(R.id.title).text = getString(customOptionTitles.getOrElse(type) { type.titleRes })
        itemView.findViewById<TextView>(R.id.subtitle).let {
            // Without a descriptionRes the subtitle is emptied and hidden.
            it.text = type.descriptionRes?.let(itemView.resources::getString) ?: ""
            it.isVisible = type.descriptionRes != null
        }
        itemView.findViewById<ImageView>(R.id.icon).setImageResource(type.iconRes)
        itemView.setOnClickListener {
            clickListener(type)
        }
        return itemView
    }

    private fun showDownloadProgress() {
        // Indeterminate and cancelable; cancelling it cancels the pending details request through
        // the view model.
        progressDialog = ProgressDialog.show(
                requireContext(),
                getString(R.string.download_drug_info_progress_dialog_title),
                getString(R.string.download_drug_info_progress_dialog_message),
                true,
                true,
                object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface) {
                        viewModel.cancelDetailsRequest()
                    }
                })
    }

    /**
     * Shows VoiceInputDialog through a fragment transaction, targeting the given fragment so
     * results go back to it, and first dismisses any dialog this same launcher showed.
     */
    private class VoiceInputLauncher(private val fragmentManager: FragmentManager, private val targetFragment: Fragment) {

        private var voiceDialog: VoiceInputDialog? = null

        fun showVoiceInput(): Int {
            voiceDialog?.dismiss()
            val dialog = VoiceInputDialog().apply {
                setTargetFragment(this@VoiceInputLauncher.targetFragment, 0)
            }
            voiceDialog = dialog
            // The dialog is added without a view container and the transaction's commit identifier
            // is returned.
            return fragmentManager.beginTransaction().add(dialog, VoiceInputDialog::class.java.name).commit()
        }
    }

    /**
     * Focused-state layout: clear button shown, voice button and separator hidden, the field's end
     * attached to the clear button, action rows hidden and results shown.
     */
    private class SearchConstraints : ConstraintSet() {

        fun applySearchLayout(layout: ConstraintLayout) {
            // Starts from the current layout so only the changes below differ from the snapshot in
            // constraintSet.
            clone(layout)
            setVisibility(R.id.clear, View.VISIBLE)
            setVisibility(R.id.action_voice_search, View.GONE)
            setVisibility(R.id.search_separator, View.GONE)
            connect(R.id.drug_search_phrase_edit, ConstraintSet.END, R.id.clear, ConstraintSet.START)
            setVisibility(R.id.items_layout, View.GONE)
            setVisibility(R.id.items_layout_container, View.GONE)
            setVisibility(R.id.search_results, View.VISIBLE)
        }
    }

    companion object {

        private const val KEY_PHOTO_OPTION = "KEY_PHOTO_OPTION"
        private const val KEY_FREETEXT_OPTION = "KEY_FREETEXT_OPTION"
        private const val KEY_FROMLIST_OPTION = "KEY_FROMLIST_OPTION"
        private const val KEY_CUSTOM_OPTION_TITLES = "KEY_CUSTOM_OPTION_TITLES"
        private const val KEY_LIST_MULTI_SELECT = "KEY_LIST_MULTI_SELECT"
        private const val KEY_LIST_RETURN_IMMEDIATELY = "KEY_LIST_RETURN_IMMEDIATELY"
        private const val KEY_LIST_BUTTON_VISIBLE = "KEY_LIST_BUTTON_VISIBLE"
        private const val KEY_LIST_BUTTON_TEXT = "KEY_LIST_BUTTON_TEXT"
        private const val KEY_ALLOW_RATING = "KEY_ALLOW_RATING"
        private const val KEY_SEARCH_SCREEN = "KEY_SEARCH_SCREEN"
        private const val KEY_CAN_SELECT_OUT_OF_DISTRIBUTION = "KEY_CAN_SELECT_OUT_OF_DISTRIBUTION"

        /**
         * onActivityResult tells requests apart by these codes; the two internal ones are visible
         * across the module, and PhotoCaptureClickListener starts the camera with
         * REQUEST_PHOTO_TAKE.
         */
        private const val MY_BARCODE_REQUEST_CODE = 69
        internal const val PHOTO_GALLERY_REQUEST = 666
        internal const val REQUEST_PHOTO_TAKE = 1337

        /**
         * Private; callers go through create, which takes every value from one SearchScreen.
         */
        private fun createInstance(
                photoOptionEnabled: Boolean,
                freeTextOption: FreeTextOption,
                fromListOptionEnabled: Boolean,
                customOptionTitles: Map<DrugSearchViewModel.SearchMethod, Int>,
                listMultiSelect: Boolean,
                listReturnItemsImmediately: Boolean,
                listBottomButtonVisible: Boolean,
                listBottomButtonText: Int,
                allowRating: Boolean,
                searchScreen: SearchScreen,
                canSelectOutOfDistributionDrugs: Boolean): DrugSearchFragment {
            val fragment = DrugSearchFragment()
            // Writes every key read by the argument delegates.
            fragment.withArguments(
                    KEY_PHOTO_OPTION to photoOptionEnabled,
                    KEY_FREETEXT_OPTION to freeTextOption,
                    KEY_FROMLIST_OPTION to fromListOptionEnabled,
                    KEY_CUSTOM_OPTION_TITLES to customOptionTitles,
                    KEY_LIST_MULTI_SELECT to listMultiSelect,
                    KEY_LIST_RETURN_IMMEDIATELY to listReturnItemsImmediately,
                    KEY_LIST_BUTTON_VISIBLE to listBottomButtonVisible,
                    KEY_LIST_BUTTON_TEXT to listBottomButtonText,
                    KEY_ALLOW_RATING to allowRating,
                    KEY_SEARCH_SCREEN to searchScreen,
                    KEY_CAN_SELECT_OUT_OF_DISTRIBUTION to canSelectOutOfDistributionDrugs)
            return fragment
        }

        /**
         * The SearchScreen itself is also stored, so screen events and DrugSelectFragment receive
         * it.
         */
        fun create(searchScreen: SearchScreen): DrugSearchFragment {
            return createInstance(
                    searchScreen.photoOptionEnabled,
                    searchScreen.freeTextOption,
                    searchScreen.fromListOptionEnabled,
                    searchScreen.customOptionTitles,
                    searchScreen.listMultiSelect,
                    searchScreen.listReturnItemsImmediately,
                    searchScreen.listBottomButtonVisible,
                    searchScreen.listBottomButtonText,
                    searchScreen.allowRating,
                    searchScreen,
                    searchScreen.canSelectOutOfDistributionDrugs)
        }
    }

    /**
     * Implemented by whichever parent fragment, target fragment or activity should receive the
     * search's result; callback gives the lookup order.
     */
    interface Callback {
        fun onItemsReturned(items: List<Item>)
    }
}
