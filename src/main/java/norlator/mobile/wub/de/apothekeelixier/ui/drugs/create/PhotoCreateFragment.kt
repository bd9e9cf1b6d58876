/*
 * Shows a captured photo file in a full-screen dialog and collects a name, two more text fields
 * and a photo type, which it passes to PhotoCreateViewModel to confirm or save. In onViewCreated,
 * LiveData observers are attached first and view listeners second. User input goes to view model
 * calls, and the view model's emissions update the views. The photoType field is shared state: the
 * type picker's callback changes it, and every view model call reads it. A created item goes to
 * the first Callback found, then the dialog dismisses; cancelling or toolbar navigation discards
 * the photo instead.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.squareup.picasso.Picasso
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import norlator.mobile.wub.de.apothekeelixier.business.photo.ImagePaths
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityComponent
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo.PhotoType
import norlator.mobile.wub.de.apothekeelixier.ui.PhotoDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.customview.WubCollapsingToolbar
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoOptionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.CustomToast
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import java.io.File
import javax.inject.Inject

/**
 * Dialog that shows a photo and lets the user confirm it to be saved.
 *
 *
 * Optional fields allow editing the image name and further details.
 */
class PhotoCreateFragment : FullscreenDialogFragment(R.layout.dialog_photo_ready), PhotoOptionDialog.Callback {

    /**
     * Passed as the factory to ViewModelProviders.of, so it must be injected before onViewCreated
     * runs; reading an unassigned lateinit throws.
     */
    @Inject
    lateinit var viewModelFactory: ActivityComponent
    private lateinit var viewModel: PhotoCreateViewModel
    /**
     * Read from the arguments set in newInstance; it is the path key given to
     * ImagePaths.getImagePath and to every view model call.
     */
    private val photoFile: String by argument(KEY_PHOTO_FILE)
    private val allowRating: Boolean by argument(KEY_ALLOW_RATING)
    /**
     * Starts as PACKAGE and changes only in onPhotoOptionSelected.
     */
    private var photoType: PhotoType = PhotoType.PACKAGE

    /** Callback to be informed about changes in this screen.  */
    interface Callback {

        /** Gets called when an item has been created from the photo.  */
        fun onPhotoItemCreated(photoItem: Item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The local vm is stored in viewModel only after all observers are attached; the listeners
        // that use viewModel are set up after that assignment.
        val vm = ViewModelProviders.of(this, viewModelFactory).get(PhotoCreateViewModel::class.java)
        // createdItem must never emit null, because item!! throws. The callback is informed before
        // dismiss() runs.
        vm.createdItem.observe(viewLifecycleOwner, Observer { item: Item? ->
            callback?.onPhotoItemCreated(item!!)
            dismiss()
        })
        vm.ratingResult.observe(viewLifecycleOwner, Observer { state: RatingManager.DialogResult? ->
            if (allowRating && state !is RatingManager.DialogResult.Submitted) {
                ErrorDialogs.show(fragmentManager!!)
            }
        })
        vm.confirmEnabled.observe(viewLifecycleOwner, Observer { state: Boolean? ->
            val confirmButton = requireView().findViewById<AppCompatTextView>(R.id.button_confirm)
            // A null emission throws here.
            confirmButton.isEnabled = state!!
            val layout = requireView().findViewById<FrameLayout>(R.id.uiConfirmPhotoOverlay)
            // The overlay shows exactly while the button is disabled, so taps reach the overlay's
            // confirmPhoto until confirmation enables the button.
            layout.setVisible(!state)
        })
        vm.saveError.observe(viewLifecycleOwner, Observer { throwable: Throwable? -> showSaveFailure() })
        vm.nameValid.observe(
            viewLifecycleOwner,
            Observer { valid: Boolean ->
                val layout = requireView().findViewById<ExtendedInputLayout>(R.id.input_1)
                // False shows the empty-name message and true clears any error.
                layout.error = if (valid) null else getString(R.string.save_photo_empty_name_msg)
            })
        vm.photoSaved.observe(viewLifecycleOwner, Observer { ViewUtils.hideKeyboard(view) })
        viewModel = vm
        // If the file cannot be loaded, the close icon is shown instead.
        val photoRequest = Picasso.get().load(File(ImagePaths.getImagePath(photoFile)))
        photoRequest.error(R.drawable.ic_close_white_48dp)
        photoRequest.into(requireView().findViewById<ImageView>(R.id.toolbar_image))
        isCancelable = true
        // Each text change sends the current name and type, so nameValid can follow the typing.
        requireView().findViewById<ExtendedInputLayout>(R.id.input_1).addAfterTextChangedListener {
            viewModel.updateName(
                photoFile,
                java.lang.String.valueOf(requireView().findViewById<ExtendedInputLayout>(R.id.input_1).text),
                photoType
            )
        }
        val fields = arrayOf<ExtendedInputLayout?>(
            requireView().findViewById(R.id.input_1),
            requireView().findViewById(R.id.input_2),
            requireView().findViewById(R.id.input_3)
        )
        for (field in fields) {
            // The focused field's x and y are relative to its parent and are used directly as the
            // scroll target.
            field!!.onFocusChangeListener = View.OnFocusChangeListener { v: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    val scrollView = requireView().findViewById<NestedScrollView>(R.id.scrollView)
                    scrollView.smoothScrollTo(v!!.x.toInt(), v.y.toInt())
                }
            }
        }
        requireView().findViewById<View>(R.id.button_confirm).setOnClickListener(
            View.OnClickListener { view: View? ->
                savePhoto()
            }
        )
        // Tapping the overlay asks the view model to confirm the photo with the current name and
        // type, which can then enable the button through confirmEnabled.
        requireView().findViewById<View>(R.id.uiConfirmPhotoOverlay).setOnClickListener(
            View.OnClickListener { view: View? ->
                viewModel.confirmPhoto(
                    photoFile,
                    java.lang.String.valueOf(requireView().findViewById<ExtendedInputLayout>(R.id.input_1).text),
                    photoType
                )
            }
        )
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        // Without a toolbar, neither navigation-back nor the show menu is available.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener { v: View? -> discardPhoto() }
            toolbar.inflateMenu(R.menu.photo_menu)
            toolbar.setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.show) {
                    val uri = Uri.fromFile(File(ImagePaths.getImagePath(photoFile)))
                    PhotoDialogFragment.newInstance(uri).show(fragmentManager!!, null)
                    return@OnMenuItemClickListener true
                }
                false
            })
        }
        themer.styleButton(requireView().findViewById<AppCompatTextView>(R.id.button_confirm))
        themer.styleCollapsingToolbars(requireView().findViewById<WubCollapsingToolbar>(R.id.collapsing_toolbar))
        val typePicker = requireView().findViewById<LinearLayout>(R.id.uiPhotoTypePicker)
        // This fragment implements PhotoOptionDialog.Callback and gets the choice in
        // onPhotoOptionSelected or onCanceled.
        typePicker?.setOnClickListener { PhotoOptionDialog.newInstance(photoType, childFragmentManager) }
        // Runs last, after the text listener on input_1 is attached.
        showDefaults()
    }

    /**
     * Asks the view model to discard the photo file, then closes; it is used by toolbar navigation
     * and by onCancel.
     */
    private fun discardPhoto() {
        viewModel.discardPhoto(photoFile)
        dismiss()
    }

    /**
     * All three fields are read when the button is clicked, together with the photoType current at
     * that moment.
     */
    private fun savePhoto() {
        viewModel.savePhoto(
            photoFile,
            java.lang.String.valueOf(requireView().findViewById<ExtendedInputLayout>(R.id.input_1).text),
            java.lang.String.valueOf(requireView().findViewById<ExtendedInputLayout>(R.id.input_2).text),
            java.lang.String.valueOf(requireView().findViewById<ExtendedInputLayout>(R.id.input_3).text),
            photoType
        )
    }

    /**
     * The lookup order is the target fragment, then the parent fragment, then the activity. If
     * none implements Callback, the createdItem observer skips the callback but still dismisses.
     */
    private val callback: Callback?
        private get() {
            var callback: Callback? = targetFragment as? Callback
            if (callback == null) {
                callback = parentFragment as? Callback
            }
            if (callback == null) {
                callback = activity as? Callback
            }
            return callback
        }

    private fun showDefaults() {
        // Shows the starting PACKAGE type and fills input_1 with the default title.
        showPhotoType(photoType)
        requireView().findViewById<ExtendedInputLayout>(R.id.input_1).setText(getString(R.string.default_photo_title_label))
    }

    private fun showSaveFailure() {
        val activity = this.activity
        // No toast is shown when activity is null.
        activity?.let {
            // A failed save only shows a short toast; the dialog stays open.
            CustomToast.FACTORY.makeToastFromResource(it, R.string.save_photo_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showPhotoType(photoType: PhotoType) {
        val photoTypeView = requireView().findViewById<AppCompatTextView>(R.id.uiPhotoTypeIndicator)
        // This is an exhaustive when expression, so adding a PhotoType constant stops it compiling
        // until a branch is added.
        val photoTypeText = when (photoType) {
            PhotoType.PACKAGE -> getString(R.string.photo_type_package)
            PhotoType.PRESCRIPTION -> getString(R.string.photo_type_prescription)
        }
        photoTypeView.text = photoTypeText
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Because isCancelable is true, back or an outside tap discards the photo just like toolbar
     * navigation.
     */
    override fun onCancel(dialog: DialogInterface) {
        discardPhoto()
        super.onCancel(dialog)
    }

    /**
     * Cancelling the picker leaves photoType unchanged.
     */
    override fun onCanceled() {}

    override fun onPhotoOptionSelected(photoType: PhotoType) {
        // Storing the type before refreshing the indicator means later saves and confirmations
        // send the new type.
        this.photoType = photoType
        showPhotoType(photoType)
    }

    companion object {

        private const val KEY_PHOTO_FILE = "KEY_PHOTO_FILE" /* String */
        private const val KEY_ALLOW_RATING = "KEY_ALLOW_RATING" /* boolean */

        /**
         * Creates a new fragment ready to be shown.
         *
         * @param photoFile The file holding the photo that is to be created.
         */
        fun newInstance(photoFile: String, allowRating: Boolean): PhotoCreateFragment {
            // The two keys must match the ones read by the argument delegates for photoFile and
            // allowRating.
            val fragment = PhotoCreateFragment()
            fragment.withArguments(
                KEY_PHOTO_FILE to photoFile,
                KEY_ALLOW_RATING to allowRating
            )
            return fragment
        }
    }
}
