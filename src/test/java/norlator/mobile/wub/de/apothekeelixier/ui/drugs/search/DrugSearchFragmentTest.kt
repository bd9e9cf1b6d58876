package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.widget.Checkable
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateFragment
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.DrugSelectFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.storeInMyList

@RunWith(RobolectricTestRunner::class)
class DrugSearchFragmentTest {

    @get:Rule
    val server = StandInServer()

    /** The screen that opened the search and gets its items. */
    class Caller : Fragment(), DrugSearchFragment.Callback {
        val returned = mutableListOf<Item>()
        override fun onItemsReturned(items: List<Item>) { returned += items }
    }

    private val caller = Caller()

    private fun open(screen: SearchScreen): DrugSearchFragment {
        val manager = MainScreen.start().get().supportFragmentManager
        manager.beginTransaction().add(caller, "caller").commitNow()
        return DrugSearchFragment.create(screen).apply {
            setTargetFragment(caller, 0)
            showNow(manager, "search")
        }
    }

    private fun DrugSearchFragment.actions() = runUntil {
        shownTexts(requireView().findViewById<LinearLayout>(R.id.items_layout)).takeIf { it.isNotEmpty() }
    }

    /** The shown dialog with [text] (the main screen's own prompts may show beside it). */
    private fun dialogWith(text: String) =
        runUntil { ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && text in shownTexts(it.window!!.decorView) } }

    @Test
    fun aTextFindsDrugsAndTheTappedOneGoesToTheCaller() {
        val search = open(SearchScreen.MyDrugs)
        search.requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).apply { requestFocus(); setText("ibu") }

        val results = search.requireView().findViewById<RecyclerView>(R.id.search_results)
        runUntil { results.getChildAt(0) }.performClick()

        val item = runUntil { caller.returned.firstOrNull() }
        assertEquals("01580241", item.drug!!.pzn)
        assertEquals("Ibuprofen AL 400 mg Filmtabletten", item.drug!!.name)
    }

    @Test
    fun aScannedPznLoadsItsDrugAnUnknownOneIsNotFound() {
        val search = open(SearchScreen.MyDrugs)
        search.onActivityResult(69, Activity.RESULT_OK, Intent().putExtra("PZN_SCAN_RESULT", "12345678"))
        dialogWith(search.getString(R.string.dialog_not_found_body)).dismiss()

        search.onActivityResult(69, Activity.RESULT_OK, Intent().putExtra("PZN_SCAN_RESULT", "0415-8242"))
        dialogWith(search.getString(R.string.barcode_error))

        search.onActivityResult(69, Activity.RESULT_OK, Intent().putExtra("PZN_SCAN_RESULT", "0158-0241"))
        assertEquals("Ibuprofen AL 400 mg Filmtabletten", runUntil { caller.returned.firstOrNull() }.drug!!.name)
    }

    @Test
    fun aTappedRecognisedPhraseFillsTheSearchField() {
        val search = open(SearchScreen.MyDrugs)
        val voice = VoiceInputDialog().apply { setTargetFragment(search, 0); showNow(search.parentFragmentManager, "voice") }
        ViewModelProvider(voice, voice.viewModelFactory)[VoiceInputViewModel::class.java].onResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Ibuprofen", "Iboprofen")) })

        val phrases = voice.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Ibuprofen", "Iboprofen"), runUntil { shownTexts(phrases).takeIf { it.size == 2 } })
        phrases.getChildAt(1).performClick()
        assertEquals("Iboprofen", search.requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).text.toString())
    }

    @Test
    fun aGalleryPictureBecomesAPhotoItemOnlyWithAName() {
        val search = open(SearchScreen.MyDrugs)
        val picture = File(search.requireContext().cacheDir, "p.jpg").apply { writeBytes(ByteArray(8)) }
        search.onActivityResult(666, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val form = runUntil { search.parentFragmentManager.findFragmentByTag(PhotoCreateFragment::class.java.name)?.view }
        val name = form.findViewById<ExtendedInputLayout>(R.id.input_1).apply { text = "" }
        runUntil { form.findViewById<View>(R.id.uiConfirmPhotoOverlay).takeIf { it.isShown } }.performClick()
        assertEquals(search.getString(R.string.save_photo_empty_name_msg), runUntil { name.error })

        name.text = "Rezept"
        runUntil { form.findViewById<View>(R.id.button_confirm).takeIf { it.isEnabled } }.performClick()
        assertEquals(Item.ItemType.PHOTO, runUntil { caller.returned.firstOrNull() }.itemType)
    }

    @Test
    fun eachScreenShowsItsSearchActions() {
        val search = open(SearchScreen.Leaflet)
        assertEquals(listOf(R.string.barcode_scanner_title, R.string.search_action_list_title).map(search::getString), search.actions())
    }

    @Test
    fun itemsTickedInMyListGoBackTogetherAnOutOfDistributionOneAfterItsQuestion() {
        storeInMyList(Item().apply { order = 0; setDrug(Drug("01580241", "Ibuprofen AL 400 mg", details = DrugDetails("01580241", distributionState = DrugDetails.DistributionState(1)))) },
            Item().apply { order = 1; setDrug(Drug("00999848", "Tilidin", details = DrugDetails("00999848", distributionState = DrugDetails.DistributionState(2)))) })
        val search = open(SearchScreen.Interaction)
        val actions = search.requireView().findViewById<LinearLayout>(R.id.items_layout)
        runUntil { (0 until actions.childCount).map(actions::getChildAt).find { search.getString(R.string.search_action_list_title) in shownTexts(it) } }.performClick()
        val select = runUntil { search.parentFragmentManager.findFragmentByTag(DrugSelectFragment::class.java.name)?.view }
        val rows = select.findViewById<RecyclerView>(R.id.recycler_view)
        fun tick(row: Int) {
            runUntil { rows.getChildAt(row) }.findViewById<View>(R.id.content).performClick()
            if (row == 1) (dialogWith(search.getString(R.string.drug_search_out_of_distribution_message)) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            runUntil { rows.getChildAt(row)?.findViewById<View>(R.id.selector)?.let { (it as Checkable).isChecked } }
        }
        tick(1)
        tick(0)
        select.findViewById<View>(R.id.button_background).performClick()
        assertEquals(listOf("01580241", "00999848"), runUntil { caller.returned.takeIf { it.size == 2 } }.map { it.drug!!.pzn })
    }
}
