/*
 * Shows the note creation dialog with all input fields inside a debug activity, targeting a plain
 * fragment that records the callback. Confirming with no name must set the name error, call no
 * callback and keep the name field visible. A confirm with name and second field filled must hand
 * the target a free-text item holding those values and remove the dialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.create

import android.graphics.Rect
import android.view.View
import androidx.fragment.app.Fragment
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DebugActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NoteCreateFragmentTest {

    /**
     * Target fragment that keeps the last note passed to onNoteCreated; null means no note has
     * arrived yet.
     */
    class Receiver : Fragment(), NoteCreateFragment.Callback {
        var note: Item? = null

        override fun onNoteCreated(note: Item) {
            this.note = note
        }
    }

    @Test
    fun aNoteNeedsANameAndBecomesAFreetextItem() {
        val fm = launch(DebugActivity::class.java).supportFragmentManager
        // commitNow attaches the receiver at once, before it is set as the dialog's target.
        val receiver = Receiver().also { fm.beginTransaction().add(it, "receiver").commitNow() }
        val screen = NoteCreateFragment.create(NoteCreateFragment.VisibleInputFields.All, false)
        @Suppress("DEPRECATION") screen.setTargetFragment(receiver, 0)
        screen.show(fm, "note")
        // Runs pending main-looper work so the dialog has shown its view before requireView.
        ShadowLooper.idleMainLooper()
        val view = screen.requireView()
        fun input(id: Int) = view.findViewById<ExtendedInputLayout>(id)

        view.findViewById<View>(R.id.button_confirm).performClick()
        assertEquals(screen.getString(R.string.save_photo_empty_name_msg), input(R.id.input_1).error)
        assertNull(receiver.note)
        ShadowLooper.idleMainLooper()
        // After the failed confirm the name field must still be on screen, checked by its global
        // visible rect.
        assertTrue(input(R.id.input_1).getGlobalVisibleRect(Rect()))

        input(R.id.input_1).text = "Blutdruck messen"
        input(R.id.input_2).text = "Opa"
        view.findViewById<View>(R.id.button_confirm).performClick()
        ShadowLooper.idleMainLooper()

        val note = receiver.note!!
        assertEquals(Item.ItemType.FREETEXT, note.itemType)
        // The stored freetext is parsed back; the third value is empty because only two fields
        // were filled.
        assertEquals(FreetextParser("Blutdruck messen", "Opa", ""), FreetextParser.convert(note.freetext))
        // The dialog must no longer be added after a successful confirm.
        assertEquals(false, screen.isAdded)
    }
}
