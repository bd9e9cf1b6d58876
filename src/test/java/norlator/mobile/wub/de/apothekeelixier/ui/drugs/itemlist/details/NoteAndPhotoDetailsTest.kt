/*
 * Checks that the details screen of an item in my list stores edits: a free-text note gets its
 * second field filled, and a photo item gets a new type and a new name. openFromMyList saves the
 * item as a favourite and then launches DrugDetailsActivity on an intent that carries the item and
 * the editing flags. Each test edits inputs, clicks the confirm button once it is enabled, and
 * waits for the activity to finish. Only then does stored read the row back from the database, so
 * the comparison sees what the confirm step saved.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import android.content.Intent
import android.graphics.Rect
import android.view.View
import android.widget.RadioGroup
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.storeInMyList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** Opens the details of [item], stored in my list, as a tap on its row does. */
internal fun openFromMyList(item: Item): DrugDetailsActivity {
    // stored later reads item._id from this same object, so the save must run first and fill that
    // id in; without it the !! in stored throws.
    storeInMyList(item)
    val intent = Intent(RuntimeEnvironment.getApplication(), DrugDetailsActivity::class.java)
        .putExtra("KEY_ITEM", ItemDetailsView.MyDrugs(item))
        .putExtra("KEY_FORCE_SHOW_NOTE", false)
        .putExtra("KEY_DRUG_FREE_TEXT_EDIT", true)
    return launch(DrugDetailsActivity::class.java, intent)
}

/** Editing a note or a photo of my list in its details: the confirm button stores the change and closes the details. */
@RunWith(RobolectricTestRunner::class)
class NoteAndPhotoDetailsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun DrugDetailsActivity.input(id: Int) = findViewById<ExtendedInputLayout>(id)

    /**
     * takeIf turns a disabled button into null, so runUntil keeps polling until it yields the
     * enabled view to click.
     */
    private fun DrugDetailsActivity.confirm() =
        runUntil { findViewById<View>(R.id.confirm_note_changes).takeIf { it.isEnabled } }.performClick()

    /**
     * Builds the same ItemStore wiring over the four DAOs that storeInMyList uses and reloads the
     * item by id; either !! fails the test if the item has no id or no row.
     */
    private fun stored(item: Item) = AppDatabaseHelper(app).let {
        ItemStore(it.getDao(Item::class.java), it.getDao(Drug::class.java), it.getDao(DrugDetails::class.java), it.getDao(Photo::class.java))
    }.getItemById(item._id!!)!!

    @Test
    fun anEditedNoteIsStored() {
        // Only the first of the three free-text fields is set, so the test below can fill the
        // second one itself.
        val note = Item(FreetextParser("Vitamin D", "", "").serialize())
        val screen = openFromMyList(note)
        // the overlay over the disabled confirm button leaves the fields their room
        runUntil { screen.findViewById<View>(R.id.uiConfirmNoteOverlay).let { it.isShown && it.height > 0 } }
        // getGlobalVisibleRect returns true only if part of the first input is on screen, so this
        // proves the overlay does not cover it.
        assertTrue(screen.input(R.id.input_1).getGlobalVisibleRect(Rect()))
        screen.input(R.id.input_2).text = "Oma"
        screen.confirm()
        runUntil { screen.isFinishing }
        // The whole parsed free text is compared, so the first field must survive unchanged and
        // the third must stay empty.
        assertEquals(FreetextParser("Vitamin D", "Oma", ""), FreetextParser.convert(stored(note).freetext))
    }

    @Test
    fun aRetypedAndRenamedPhotoIsStored() {
        // The photo points at a path with no file behind it; the test needs only its type and the
        // item's name.
        val photo = Item().apply {
            setPhoto(Photo(Date(), fullPath = "/nowhere/photo.jpg"))
            freetext = FreetextParser("Packung", "", "").serialize()
        }
        val screen = openFromMyList(photo)
        // The picker opens PhotoOptionDialog as a child of the fragment in R.id.drug_details;
        // runUntil waits until exactly one such dialog has a view.
        screen.findViewById<View>(R.id.uiPhotoTypePicker).performClick()
        val details = screen.supportFragmentManager.findFragmentById(R.id.drug_details)!!
        runUntil { details.childFragmentManager.fragments.filterIsInstance<PhotoOptionDialog>().singleOrNull()?.view }
            .findViewById<RadioGroup>(R.id.photo_type_radio_group).check(R.id.prescription_radio)
        screen.input(R.id.input_1).text = "Rezept"
        screen.confirm()
        runUntil { screen.isFinishing }
        val saved = stored(photo)
        assertEquals("Rezept", FreetextParser.convert(saved.freetext).name)
        // Both edits must land in the same stored item: the first free-text field as the name, and
        // the checked radio button as the photo type.
        assertEquals(Photo.PhotoType.PRESCRIPTION, saved.photo!!.photoType)
    }
}
