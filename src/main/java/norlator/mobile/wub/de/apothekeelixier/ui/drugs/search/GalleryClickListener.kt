package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.view.View
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.PictureSelectDialog

/** Opens the gallery from the picture dialog; the picked picture comes back to the search fragment. */
class GalleryClickListener(private val dialog: PictureSelectDialog,
                           private val fragment: DrugSearchFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        fragment.photoManager.dispatchGalleryIntent(DrugSearchFragment.PHOTO_GALLERY_REQUEST)
        dialog.dismiss()
    }
}
