/*
 * Drives the drug search dialog through each way it offers to find a drug: typed text, barcode
 * scan, voice input, a gallery or camera picture, and ticking items in the user's own list. Each
 * test opens the search on the main screen with a Caller fragment as its target. Whatever the
 * search hands back collects in caller.returned, and the tests assert on that. The private
 * extensions hold the steps several tests share. These include tapping an action by its title,
 * waiting for the activity the search starts for a result and answering it, and confirming the
 * name form that follows a picture.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.os.Bundle
import android.provider.MediaStore
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.widget.Checkable
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateFragment
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import norlator.mobile.wub.de.apothekeelixier.cameraSees
import norlator.mobile.wub.de.apothekeelixier.surfacesComeUp
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.BarcodeActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.PictureSelectDialog
import java.io.File
import java.io.FileOutputStream
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.DrugSelectFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs.storeInMyList

@RunWith(RobolectricTestRunner::class)
class DrugSearchFragmentTest {

    /**
     * JUnit rule applied around every test of the class; the expected drug names asserted below
     * come back through the app's requests while it is active.
     */
    @get:Rule
    val server = StandInServer()

    /** The screen that opened the search and gets its items. */
    class Caller : Fragment(), DrugSearchFragment.Callback {
        // Items from every call are appended in the order they arrive. Tests that expect several
        // items wait for the list's size instead of its first element.
        val returned = mutableListOf<Item>()
        override fun onItemsReturned(items: List<Item>) { returned += items }
    }

    /**
     * JUnit builds a new test instance for each test, so every test starts with an empty returned
     * list.
     */
    private val caller = Caller()

    /**
     * Gives the search already shown. The screen value decides which search actions it lists, as
     * eachScreenShowsItsSearchActions checks for Leaflet.
     */
    private fun open(screen: SearchScreen): DrugSearchFragment {
        // the user has allowed the camera before
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val manager = MainScreen.start().get().supportFragmentManager
        // The caller is committed into the same manager first, because the search is given it as
        // target fragment before it is shown there.
        manager.beginTransaction().add(caller, "caller").commitNow()
        return DrugSearchFragment.create(screen).apply {
            setTargetFragment(caller, 0)
            // showNow commits at once, so requireView works straight after open returns.
            showNow(manager, "search")
        }
    }

    /**
     * Waits until the actions area shows any text. It then gives all shown texts in their order,
     * which is what eachScreenShowsItsSearchActions compares.
     */
    private fun DrugSearchFragment.actions() = runUntil {
        shownTexts(requireView().findViewById<LinearLayout>(R.id.items_layout)).takeIf { it.isNotEmpty() }
    }

    /** Taps the search action of [title]. */
    private fun DrugSearchFragment.tap(title: Int) {
        val actions = requireView().findViewById<LinearLayout>(R.id.items_layout)
        // Finds the first child whose shown texts contain the title string, retrying until one
        // exists, then clicks it.
        runUntil { (0 until actions.childCount).map(actions::getChildAt).find { getString(title) in shownTexts(it) } }.performClick()
    }

    /** Taps "Foto", then the [button] of the picture dialog (camera or gallery). */
    private fun DrugSearchFragment.tapPicture(button: Int) {
        tap(R.string.search_action_photo_title)
        // The picture dialog's view is awaited before the camera or gallery button inside it is
        // clicked.
        runUntil { parentFragmentManager.findFragmentByTag(PictureSelectDialog::class.java.name)?.view }.findViewById<View>(button).performClick()
    }

    /** The request that the search starts for a result next. */
    private fun DrugSearchFragment.nextRequest(): Intent = runUntil { shadowOf(requireActivity()).nextStartedActivityForResult }.intent

    /** Taps "Barcode scannen" with a Code 39 of [code] before the camera: the scanner reads it and its result goes back. */
    private fun DrugSearchFragment.scan(code: String) {
        cameraSees(code, BarcodeFormat.CODE_39)
        tap(R.string.barcode_scanner_title)
        val request = nextRequest()
        val scanner = Robolectric.buildActivity(BarcodeActivity::class.java, request).setup()
        // surfacesComeUp is repeated each round until the scanner finishes itself after reading
        // the code.
        runUntil { surfacesComeUp(scanner.get()); scanner.get().isFinishing }
        scanner.pause().stop().destroy() // its camera's frames stop
        // The property is cleared after each scan, so a test that scans again starts its next
        // cameraSees from no property.
        System.clearProperty(CameraSource.PICTURE_PROPERTY)
        // The scanner's own result code and intent are delivered to the search's activity as the
        // answer to the request it made.
        shadowOf(requireActivity()).receiveResult(request, shadowOf(scanner.get()).resultCode, shadowOf(scanner.get()).resultIntent)
    }

    /** Confirms the name form that a picture brings up with [name]; gives the item that goes back to the caller. */
    private fun DrugSearchFragment.nameThePhoto(name: String): Item {
        // The form is a fragment tagged with its class name in the same manager as the search.
        val form = runUntil { parentFragmentManager.findFragmentByTag(PhotoCreateFragment::class.java.name)?.view }
        form.findViewById<ExtendedInputLayout>(R.id.input_1).text = name
        // Confirm is only clicked once it is enabled, after the name has been set.
        runUntil { form.findViewById<View>(R.id.button_confirm).takeIf { it.isEnabled } }.performClick()
        // Gives the first item the caller got, which a picture test expects to be the photo just
        // named.
        return runUntil { caller.returned.firstOrNull() }
    }

    @Test
    fun aTextFindsDrugsAndTheTappedOneGoesToTheCaller() {
        val search = open(SearchScreen.MyDrugs)
        // Typing ibu starts the text search; no button is pressed.
        search.requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).apply { requestFocus(); setText("ibu") }

        val results = search.requireView().findViewById<RecyclerView>(R.id.search_results)
        // Tapping the first result row is what sends its drug to the caller.
        runUntil { results.getChildAt(0) }.performClick()

        val item = runUntil { caller.returned.firstOrNull() }
        assertEquals("01580241", item.drug!!.pzn)
        assertEquals("Ibuprofen AL 400 mg Filmtabletten", item.drug!!.name)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aScannedPznLoadsItsDrugAWrongCheckDigitIsABarcodeErrorAnUnknownOneIsNotFound() {
        val search = open(SearchScreen.MyDrugs)
        // The three scans run in one search. Each error dialog is dismissed so that the next scan
        // starts with no dialog open. -12345678 ends in the not-found dialog, -04114919 in the
        // barcode error, and -04114918 loads its drug.
        search.scan("-12345678")
        shownDialog(search.getString(R.string.dialog_not_found_body)).dismiss()

        search.scan("-04114919")
        shownDialog(search.getString(R.string.barcode_error)).dismiss()

        search.scan("-04114918")
        assertEquals("Ramipril HEXAL 5 mg Tabletten", runUntil { caller.returned.firstOrNull() }.drug!!.name)
    }

    @Test
    fun aTappedRecognisedPhraseFillsTheSearchField() {
        // the device has a speech recognizer, and the user has allowed the microphone before
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "device.speech"; name = "device.speech.Recognizer" } })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val search = open(SearchScreen.MyDrugs)
        search.requireView().findViewById<View>(R.id.action_voice_search).performClick()
        val voice = runUntil { search.parentFragmentManager.findFragmentByTag(VoiceInputDialog::class.java.name)?.view }
        voice.findViewById<View>(R.id.mic_icon).performClick()
        // The mic tap creates a recognizer; triggerOnResults then hands it two recognised phrases,
        // in this order.
        shadowOf(runUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() }).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Ibuprofen", "Iboprofen")) })

        val phrases = voice.findViewById<RecyclerView>(R.id.recycler_view)
        // Both phrases are shown in the order the recognizer gave them.
        assertEquals(listOf("Ibuprofen", "Iboprofen"), runUntil { shownTexts(phrases).takeIf { it.size == 2 } })
        // The second phrase is tapped, so the field must take the tapped phrase and not the first
        // one.
        phrases.getChildAt(1).performClick()
        assertEquals("Iboprofen", search.requireView().findViewById<EditText>(R.id.drug_search_phrase_edit).text.toString())
    }

    @Test
    fun aGalleryPictureBecomesAPhotoItemOnlyWithAName() {
        val search = open(SearchScreen.MyDrugs)
        search.tapPicture(R.id.btn_galery)
        // An eight-byte file in the cache stands as the picture the gallery returns.
        val picture = File(search.requireContext().cacheDir, "p.jpg").apply { writeBytes(ByteArray(8)) }
        shadowOf(search.requireActivity()).receiveResult(search.nextRequest(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val form = runUntil { search.parentFragmentManager.findFragmentByTag(PhotoCreateFragment::class.java.name)?.view }
        // The name is emptied, so tapping over the confirm button must show the empty-name error
        // instead of saving.
        val name = form.findViewById<ExtendedInputLayout>(R.id.input_1).apply { text = "" }
        // The overlay over the confirm button takes the tap while the name is empty.
        runUntil { form.findViewById<View>(R.id.uiConfirmPhotoOverlay).takeIf { it.isShown } }.performClick()
        assertEquals(search.getString(R.string.save_photo_empty_name_msg), runUntil { name.error })

        // With a name set, the picture goes back as an item of type PHOTO.
        assertEquals(Item.ItemType.PHOTO, search.nameThePhoto("Rezept").itemType)
    }

    @Test
    fun theCameraAppWritesThePhotoThroughTheFileProviderAndItBecomesAPhotoItem() {
        val search = open(SearchScreen.MyDrugs)
        search.tapPicture(R.id.btn_photo)
        // The request carries the content uri the camera app is to write to, in
        // MediaStore.EXTRA_OUTPUT.
        val request = search.nextRequest()
        // the camera app writes its photo; only the stream is closed (Robolectric closes the descriptor only with java.io opened)
        val output = search.requireContext().contentResolver.openFileDescriptor(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, "w")!!
        FileOutputStream(output.fileDescriptor).use { it.write(ByteArray(8)) }
        // The camera's answer has no data. The photo is only found at the uri the search handed
        // out.
        shadowOf(search.requireActivity()).receiveResult(request, Activity.RESULT_OK, Intent())

        // The eight bytes written through the uri must be the whole of the stored photo file.
        assertEquals(8L, File(search.nameThePhoto("Packung").photo!!.fullPath!!).length())
    }

    @Test
    fun eachScreenShowsItsSearchActions() {
        val search = open(SearchScreen.Leaflet)
        // The Leaflet search shows exactly the scan and list actions, in this order, and none of
        // the others.
        assertEquals(listOf(R.string.barcode_scanner_title, R.string.search_action_list_title).map(search::getString), search.actions())
    }

    @Test
    fun itemsTickedInMyListGoBackTogetherAnOutOfDistributionOneAfterItsQuestion() {
        // Two items are stored in the user's list in order 0 and 1, with distribution states 1 and
        // 2. In tick below, only the row 1 item brings up the out-of-distribution question.
        storeInMyList(Item().apply { order = 0; setDrug(Drug("01580241", "Ibuprofen AL 400 mg", details = DrugDetails("01580241", distributionState = DrugDetails.DistributionState(1)))) },
            Item().apply { order = 1; setDrug(Drug("00999848", "Tilidin", details = DrugDetails("00999848", distributionState = DrugDetails.DistributionState(2)))) })
        val search = open(SearchScreen.Interaction)
        search.tap(R.string.search_action_list_title)
        val select = runUntil { search.parentFragmentManager.findFragmentByTag(DrugSelectFragment::class.java.name)?.view }
        val rows = select.findViewById<RecyclerView>(R.id.recycler_view)
        // Taps a row, answers the question for row 1 with its positive button, then waits until
        // that row's selector is checked.
        fun tick(row: Int) {
            runUntil { rows.getChildAt(row) }.findViewById<View>(R.id.content).performClick()
            if (row == 1) (shownDialog(search.getString(R.string.drug_search_out_of_distribution_message)) as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            runUntil { rows.getChildAt(row)?.findViewById<View>(R.id.selector)?.let { (it as Checkable).isChecked } }
        }
        // The rows are ticked in reverse order.
        tick(1)
        tick(0)
        select.findViewById<View>(R.id.button_background).performClick()
        // The items come back in list order, 01580241 then 00999848, not in the order they were
        // ticked.
        assertEquals(listOf("01580241", "00999848"), runUntil { caller.returned.takeIf { it.size == 2 } }.map { it.drug!!.pzn })
    }
}
