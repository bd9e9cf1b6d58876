/*
 * Shows NewsFragment on the main screen with the StandInServer rule and waits until two known
 * headlines appear in its view. Filtering to those two titles ignores every other text, and
 * comparing the whole list checks their order, with the newer item first.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.news

import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun listsTheNewsOfTheServerNewestFirst() {
        val fragment = showOnMainScreen(NewsFragment())

        val titles = { shownTexts(fragment.view).filter { it == "Grippewelle: Jetzt noch impfen lassen" || it == "Vitamin D im Winter" } }

        runUntil { titles().size == 2 }
        assertEquals(listOf("Grippewelle: Jetzt noch impfen lassen", "Vitamin D im Winter"), titles())
    }
}
