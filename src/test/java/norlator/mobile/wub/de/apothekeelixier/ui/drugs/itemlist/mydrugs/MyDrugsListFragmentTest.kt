/*
 * Tests the my-list tab of the drugs screen: tab titles and rows, deleting with a confirmation
 * that also removes reminders, sharing as text and as PDF, opening details, keeping the tab across
 * a rotation, and the rating prompt after a note edit. storeInMyList writes favourites straight
 * into the database, and the details test in this package uses it too. open stores items before
 * MainScreen.start, so the list finds them at launch. open sets controller, and activity, tabs,
 * list and screen all read through it, so every test calls open before using them.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.mydrugs

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.MainScreen
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.dagger.database.AppDatabaseHelper
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.DrugsTabNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import androidx.appcompat.app.AlertDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.TermsAndConditionsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.ItemDetailsView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.persistence.FreetextParser
import com.j256.ormlite.dao.Dao
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.Reminder
import norlator.mobile.wub.de.apothekeelixier.modules.planner.domain.IntervalDaily

/** Stores [items] in my list. */
internal fun storeInMyList(vararg items: Item) {
    // Opens a new helper on the application's database on each call, so the items land where the
    // screens read them.
    val helper = AppDatabaseHelper(RuntimeEnvironment.getApplication())
    val store = ItemStore(helper.getDao(Item::class.java), helper.getDao(Drug::class.java),
        helper.getDao(DrugDetails::class.java), helper.getDao(Photo::class.java))
    // setFavorite(true) marks each item for my list before it is saved; it changes the caller's
    // objects, which keep their saved state.
    items.forEach { store.saveItem(it.apply { setFavorite(true) }) }
}

@RunWith(RobolectricTestRunner::class)
class MyDrugsListFragmentTest {

    @get:Rule
    val server = StandInServer()

    /**
     * Set only by open; reading activity before open throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<out MainActivity>

    private val activity get() = controller.get()

    /**
     * A getter, so each use builds a fresh unsaved Item; its PZN, amount "20" and unit "St"
     * reappear in the shared text below.
     */
    private val ibuprofen get() = Item().apply { setDrug(Drug("01580241", "Ibuprofen AL 400 mg Filmtabletten", "20", "St")) }

    /**
     * Waits until the TabLayout exists and has tabs; it queries the current activity each time, so
     * it also works after a recreate.
     */
    private val tabs get() = runUntil { activity.findViewById<TabLayout>(R.id.uiDrugsPagerTitleStrip)?.takeIf { it.tabCount > 0 } }

    /** Stores my list, then opens the drugs screen at [tab]; gives its tab titles once shown. */
    private fun open(tab: DrugsFragment.DrugsTab, vararg items: Item): List<String> {
        storeInMyList(*items)
        controller = MainScreen.start()
        DrugsTabNavigator(activity.supportFragmentManager).navigateToTab(tab)
        return shownTexts(tabs)
    }

    private val list get() = runUntil { activity.findViewById<RecyclerView>(R.id.recycler_view) }

    /**
     * single() throws unless exactly one DrugsFragment holds exactly one MyDrugsListFragment.
     */
    private val screen get() = activity.supportFragmentManager.fragments.filterIsInstance<DrugsFragment>().single()
        .childFragmentManager.fragments.filterIsInstance<MyDrugsListFragment>().single()

    @Test
    fun theTabsOfThePharmacyAndMyListWithItsRows() {
        val tabs = open(DrugsFragment.DrugsTab.PLANNER, Item().apply { setDrug(Drug("01580241", "Ibuprofen AL 400 mg Filmtabletten", "20", "St", "Aliud Pharma GmbH")) }, Item("Vitamin D"))
        // Upper-casing makes the check hold whatever casing the tab titles are shown in; the order
        // of the five titles is fixed.
        assertEquals(listOf("MEINE LISTE", "ERINNERUNGEN", "RESERVIERUNG", "WECHSELWIRKUNGS-CHECK", "BEIPACKZETTEL"), tabs.map { it.uppercase() })
        // Waits for at least three shown texts, then requires both stored names among them.
        val rows = runUntil { shownTexts(list).takeIf { it.size >= 3 } }
        assertTrue(rows.toString(), "Ibuprofen AL 400 mg Filmtabletten" in rows && "Vitamin D" in rows)
    }

    @Test
    fun aSwipedRowIsDeletedAfterTheConfirmation() {
        open(DrugsFragment.DrugsTab.PLANNER, Item("Vitamin D"), Item("Magnesium"))
        // The row at index 1 is deleted; the dialog text names a count of 1.
        runUntil { list.getChildAt(1) }.findViewById<android.view.View>(R.id.delete_layout).performClick()
        (shownDialog("Möchten Sie 1 Medikament aus Ihrer Liste löschen?") as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // One of the two stored items remains, so the adapter must settle at exactly 1.
        assertEquals(1, runUntil { list.adapter!!.itemCount.takeIf { it == 1 } })
    }

    @Test
    fun theConfirmationOfARowWithAReminderTellsThatTheReminderGoesTooAndItGoes() {
        val vitaminD = Item("Vitamin D")
        storeInMyList(vitaminD)
        // The reminder DAO is typed with Long ids, matching the Reminder entity.
        val reminders = AppDatabaseHelper(RuntimeEnvironment.getApplication()).getDao<Dao<Reminder, Long>, Reminder>(Reminder::class.java)
        // The reminder refers to vitaminD, with one daily morning interval at dosage 1.0; it is
        // stored before open, so the list sees the link at launch.
        reminders.create(Reminder(item = vitaminD).apply { setIntervalList(listOf(IntervalDaily(IntervalDaily.Option.MORNING).apply { dosage = 1.0 })) })
        // No items are passed here because vitaminD was already stored above.
        open(DrugsFragment.DrugsTab.PLANNER)
        runUntil { list.getChildAt(0) }.findViewById<android.view.View>(R.id.delete_layout).performClick()
        // the message tells that the reminder goes too
        (shownDialog("Möchten Sie 1 Medikament aus Ihrer Liste löschen? Die Erinnerungen dazu werden ebenfalls gelöscht.") as AlertDialog)
            .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the item must also delete its reminder, so the count polls down to 0.
        assertEquals(0L, runUntil { reminders.countOf().takeIf { it == 0L } })
    }

    @Test
    fun myListIsSharedAsTextAndAsAPdfFile() {
        open(DrugsFragment.DrugsTab.PLANNER, ibuprofen)
        runUntil { list.getChildAt(0) }
        screen.onOptionsItemSelected(RoboMenuItem(R.id.share_plain_text))
        // The started intent wraps the share intent in EXTRA_INTENT; the text has the name on one
        // line and then amount, unit and PZN.
        val text = runUntil { shadowOf(activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Ibuprofen AL 400 mg Filmtabletten\n20 St | PZN 01580241", text.getStringExtra(Intent.EXTRA_TEXT))

        screen.onOptionsItemSelected(RoboMenuItem(R.id.share_pdf))
        val pdf = runUntil { shadowOf(activity).nextStartedActivity }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared file is looked up in the cache directory by the Uri's last path segment;
        // "%PDF" is the header every PDF file starts with.
        val file = java.io.File(activity.cacheDir, pdf.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment!!)
        assertEquals("%PDF", String(file.readBytes(), 0, 4))
    }

    @Test
    fun aTappedRowOpensItsDetails() {
        // Details are attached to the drug before storing, so the tapped row carries them into the
        // intent.
        open(DrugsFragment.DrugsTab.PLANNER, ibuprofen.apply { drug!!.details = DrugDetails("01580241", distributionState = DrugDetails.DistributionState(1)) })
        runUntil { list.getChildAt(0) }.findViewById<android.view.View>(R.id.content).performClick()
        val details = runUntil { shadowOf(activity).nextStartedActivity }
        assertEquals("01580241", details.getParcelableExtra<ItemDetailsView>("KEY_ITEM")!!.item.drug!!.pzn)
    }

    @Test
    fun theChosenTabOutlivesARotationAndTheLegalNoticeShows() {
        open(DrugsFragment.DrugsTab.PLANNER)
        screen.onOptionsItemSelected(RoboMenuItem(R.id.menu_legal_terms))
        // The legal-terms menu item adds TermsAndConditionsFragment to the list fragment's child
        // manager; its texts must mention the medication plan.
        val notice = runUntil { screen.childFragmentManager.fragments.filterIsInstance<TermsAndConditionsFragment>().singleOrNull()?.view }
        assertTrue(shownTexts(notice).any { "Medikationsplan" in it })
        tabs.getTabAt(1)!!.select()
        // Adding the land qualifier and recreating gives a configuration change; the tab chosen at
        // index 1 must still be selected afterwards.
        RuntimeEnvironment.setQualifiers("+land")
        controller.recreate()
        assertEquals(1, tabs.selectedTabPosition)
    }

    @Test
    fun aNoteEditedInItsDetailsBringsUpTheRatingPromptWhoseAnswersAreKept() {
        val app = RuntimeEnvironment.getApplication()
        val rating = app.getSharedPreferences("rating", 0)
        // Presets the save count that the rating prompt reads; commit writes it synchronously,
        // before the screen starts.
        rating.edit().putInt("rating_saves", 4).commit()
        open(DrugsFragment.DrugsTab.PLANNER, Item(FreetextParser("Vitamin D", "", "").serialize()))
        runUntil { list.getChildAt(0) }.findViewById<android.view.View>(R.id.content).performClick()
        val request = runUntil { shadowOf(activity).nextStartedActivity }
        // The details are launched with the exact intent the row tap produced, so they edit that
        // item.
        val details = launch(DrugDetailsActivity::class.java, request)
        details.findViewById<ExtendedInputLayout>(R.id.input_2).text = "Oma"
        runUntil { details.findViewById<android.view.View>(R.id.confirm_note_changes).takeIf { it.isEnabled } }.performClick()
        runUntil { details.isFinishing }
        // Hands the details' result code back to the main activity as the answer to that request;
        // the rating prompt is then expected on the main screen.
        shadowOf(activity).receiveResult(request, shadowOf(details).resultCode, null)

        /** Taps [answer] in the prompt; gives the activity it started. */
        fun answer(answer: Int): Intent? {
            shownDialog(app.getString(R.string.rating_title)).findViewById<android.view.View>(answer).performClick()
            runUntil { activity.supportFragmentManager.fragments.none { it is ErrorDialogs } && screen.parentFragmentManager.findFragmentByTag(ErrorDialogs::class.java.name) == null }
            return shadowOf(activity).nextStartedActivity
        }
        fun askAgain() {
            // clear() also drops rating_prompt_disabled, so each round starts enabled; the count
            // is set to 5 and the prompt is shown directly.
            rating.edit().clear().putInt("rating_saves", 5).commit()
            ErrorDialogs.show(activity.supportFragmentManager)
        }
        // "Like" opens the store page for this package and disables the prompt.
        assertEquals("market://details?id=${app.packageName}", answer(R.id.uiRatingLike)!!.dataString)
        assertTrue(rating.getBoolean("rating_prompt_disabled", false))
        askAgain()
        // "Dislike" starts a navigation whose extra equals the mail navigation URI, and also
        // disables the prompt.
        assertEquals(app.getString(AppNavigation.MAIL.intentNavigationUri), answer(R.id.uiRatingDislike)!!.getStringExtra("NAVIGATION_INTENT_EXTRA"))
        assertTrue(rating.getBoolean("rating_prompt_disabled", false))
        askAgain()
        // "Never" starts nothing and disables the prompt.
        assertEquals(null, answer(R.id.uiRatingNever))
        assertTrue(rating.getBoolean("rating_prompt_disabled", false))
        askAgain()
        // "Later" starts nothing, keeps the prompt enabled and resets the save count to 0.
        assertEquals(null, answer(R.id.uiRatingLater))
        assertEquals(false, rating.getBoolean("rating_prompt_disabled", false))
        assertEquals(0, rating.getInt("rating_saves", -1))
    }
}
