/*
 * Opens the details screen for a German news article served by the server rule, and checks that
 * its chapters and lead text appear.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.articledetails

import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.launch
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownTexts
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArticleDetailsActivityTest {

    @get:Rule
    val server = StandInServer()

    @Test
    fun showsTheArticleOfTheServerWithItsChapters() {
        // The intent is built from the article id, type and language code.
        val intent = ArticleDetailsActivity.createIntent(
            RuntimeEnvironment.getApplication(), "n-2026-12-10", ArticleTypes.NEWS, ArticleLanguageCodes.DE
        )
        val activity = launch(ArticleDetailsActivity::class.java, intent)

        // A chapter heading being shown means the article has loaded and been laid out.
        runUntil { "Wer sollte sich impfen lassen?" in shownTexts(activity.window.decorView) }
        // the lead text shows once, above the chapters
        assertEquals(1, shownTexts(activity.window.decorView).count { it == "Die Grippesaison hat begonnen. Für die Impfung ist es noch nicht zu spät." })
    }
}
