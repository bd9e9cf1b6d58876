/*
 * A full-screen dialog fragment that collects a note's name and, unless set to show the title
 * only, two further text fields, then hands the input to a NoteCreateViewModel built from an
 * injected factory. The view model drives the UI back through LiveData. Whether saving is allowed
 * toggles the name error, the confirm button and an overlay. A created note is passed to the first
 * Callback found and then closes the dialog. A keyboard event hides the keyboard, and when rating
 * is allowed a non-accepted rating result shows an error dialog. The configuration travels in the
 * fragment arguments set by create.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.balysv.materialmenu.MaterialMenuDrawable
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_add_note.*
import kotlinx.android.synthetic.main.fragment_add_note.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class NoteCreateFragment : FullscreenDialogFragment(R.layout.fragment_add_note) {

    /**
     * Implemented by whichever host should receive the note; findCallback decides which host that
     * is.
     */
    interface Callback {
        fun onNoteCreated(note: Item)
    }

    /**
     * Parcelable so it can be stored in the arguments bundle. Each constant is written as its name
     * and read back with valueOf, which throws if the string matches no constant; a null string
     * fails at the !! instead.
     */
    enum class VisibleInputFields : Parcelable {
        TitleOnly,
        All;

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<VisibleInputFields> = object : Parcelable.Creator<VisibleInputFields> {
                override fun createFromParcel(source: Parcel): VisibleInputFields {
                    return VisibleInputFields.valueOf(source.readString()!!)
                }

                override fun newArray(size: Int): Array<VisibleInputFields?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    companion object {

        /**
         * Creates a [NoteCreateFragment] with given configuration
         * @param visibleInputs all inputs or only a title to display
         * @return corresponding [NoteCreateFragment]
         */
        fun create(visibleInputs: VisibleInputFields, allowRating: Boolean): NoteCreateFragment {
            return NoteCreateFragment().apply {
                withArguments(
                        "KEY_ALLOW_RATING" to allowRating,
                        "KEY_SHOW_FIELDS" to visibleInputs
                )
            }
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Both values are read from the arguments under the keys written in create, so those keys must
     * match exactly.
     */
    private val allowRating: Boolean by argument("KEY_ALLOW_RATING")
    private val visibleInputs: VisibleInputFields by argument("KEY_SHOW_FIELDS")

    private lateinit var viewModel: NoteCreateViewModel

    /**
     * Lookup order is parent fragment, then target fragment, then activity, and the first one that
     * implements Callback wins. If none does, the result is null and the created note is delivered
     * to no one.
     */
    private fun findCallback() = parentFragment as? Callback ?: targetFragment as? Callback ?: activity as? Callback

    /**
     * showsDialog is false when the fragment is hosted in a container rather than shown as a
     * dialog. In that case neither the X nor a created note dismisses it.
     */
    private fun closeIfAllowed() {
        if (showsDialog) {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment. The observers use viewLifecycleOwner, so they
        // are removed when the view is destroyed and are not registered twice when the view is
        // recreated.
        val targetViewModel: NoteCreateViewModel = ViewModelProviders.of(this, viewModelFactory)[NoteCreateViewModel::class.java]
        targetViewModel.canSave().observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            // When saving is not allowed, the name field shows the empty-name message, confirm is
            // disabled and the overlay is made visible so its click handler can respond.
            input_1.error = if (it) null else getString(R.string.save_photo_empty_name_msg)
            button_confirm.isEnabled = it
            uiConfirmNoteOverlay.setVisible(!it)
        })

        targetViewModel.noteCreated().observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            // let the parent fragment, target fragment or activity handle the created note
            findCallback()?.onNoteCreated(it)
            // Closing after a created note goes through the same showsDialog check as the toolbar X.
            closeIfAllowed()
        })
        targetViewModel.hideKeyboardEvent().observe(viewLifecycleOwner, androidx.lifecycle.Observer {
            ViewUtils.hideKeyboard(view)
        })

        if (allowRating) {
            targetViewModel.ratingResult().observe(viewLifecycleOwner, androidx.lifecycle.Observer { dialogResult ->
                if (dialogResult !is RatingManager.DialogResult.Accepted) {
                    // fragmentManager must be non-null when a result arrives, because the !!
                    // throws otherwise.
                    ErrorDialogs.show(fragmentManager!!)
                }
            })
        }

        // Assigned before the listeners below are set, because each of them reads this lateinit
        // field.
        viewModel = targetViewModel
        if (visibleInputs == VisibleInputFields.TitleOnly) {
            input_2.setVisible(false)
            input_3.setVisible(false)
        }

        // Every edit of the name sends the field's full current text to the view model.
        input_1.addAfterTextChangedListener {
            viewModel.onNameChanged(input_1.text.toString())
        }

        button_confirm.setOnClickListener {
            submitNoteFields()
        }

        // Taps on the overlay send the current name to the view model instead of submitting the
        // fields.
        uiConfirmNoteOverlay.setOnClickListener {
            viewModel.onConfirmOverlayClicked(input_1.text.toString())
        }

        toolbar.toolbar.apply {
            val color = ContextCompat.getColor(context, R.color.widget_primary)
            // The navigation icon is drawn as an X in the primary widget color.
            val menuIcon = MaterialMenuDrawable(activity, color, MaterialMenuDrawable.Stroke.THIN)
                    .apply {
                        iconState = MaterialMenuDrawable.IconState.X
                    }
            navigationIcon = menuIcon
            setNavigationOnClickListener {
                closeIfAllowed()
            }
            themer.tintToolbars(this)
        }

        themer.styleButton(button_confirm)
    }

    /**
     * Hidden fields are still read and passed on; each value is null only if that field's text is
     * null.
     */
    private fun submitNoteFields() {
        viewModel.saveNote(
                nameUserGiven = input_1.text?.toString(),
                infoUserGiven = input_2.text?.toString(),
                infoSpecialUserGiven = input_3.text?.toString()
        )
    }
}
