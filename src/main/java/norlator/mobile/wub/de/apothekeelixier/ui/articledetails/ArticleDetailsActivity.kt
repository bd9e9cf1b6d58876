/*
 * Shows one article full-screen. The launching intent carries the article id, type and language as
 * extras, and every onResume passes them to ArticleDetailsViewModel through setArticle. Its
 * articleLoaded LiveData feeds bindArticle, which fills articleDetailsFrame. Cross-links chosen in
 * the frame start another instance of this activity in the same language. The zoom menu item
 * changes font size only through the view model, so viewmodel must be assigned in onCreate before
 * the menu or onResume use it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.articledetails

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.domain.articles.models.ArticleWithTypes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_article_details.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArticleDetailsActivity : ToolbarBaseActivity(R.layout.activity_article_details) {

    @Inject
    lateinit var viewmodelFactory: ViewModelProvider.Factory

    private lateinit var viewmodel: ArticleDetailsViewModel

    /**
     * Read from the launching intent under the same key that createIntent writes.
     */
    val articleId by extra<String>(ARTICLE_ID_EXTRA)

    companion object {

        private const val ARTICLE_ID_EXTRA = "ARTICLE_ID_EXTRA"
        private const val ARTICLE_CLASS_EXTRA = "ARTICLE_CLASS_EXTRA"
        private const val ARTICLE_LANG_EXTRA = "ARTICLE_LANG_EXTRA"

        // Both enums travel as ordinal ints and are decoded by index in articleType and
        // articleLanguage, so reordering either enum's constants changes what existing intents
        // mean.
        fun createIntent(
            context: Context,
            articleId: String,
            articleClass: ArticleTypes,
            language: ArticleLanguageCodes
        ): Intent {
            return Intent(context, ArticleDetailsActivity::class.java)
                .putExtra(ARTICLE_ID_EXTRA, articleId)
                .putExtra(ARTICLE_CLASS_EXTRA, articleClass.ordinal)
                .putExtra(ARTICLE_LANG_EXTRA, language.ordinal)
        }
    }

    private fun bindArticle(article: ArticleWithTypes) {
        articleDetailsFrame.currentArticleClass = article.articleType
        articleDetailsFrame.currentArticle = article.article
        // Cross-link selections in the frame come back here and open a new activity.
        articleDetailsFrame.onCrossLinkSelected = ::openCrosslink
        // This is the only place the frame's font size is set, so a zoom toggle shows only once
        // articleLoaded emits again.
        articleDetailsFrame.useBigFont = article.useBigFont
    }

    /**
     * Requires ARTICLE_CLASS_EXTRA on the intent: with no value the default -1 is used as an array
     * index and throws.
     */
    private val articleType: ArticleTypes
        get() = ArticleTypes.values()[intent.getIntExtra(ARTICLE_CLASS_EXTRA, -1)]

    /**
     * Returns an extension lambda that onCreate runs on the view model, so the observer is bound
     * to this activity's lifecycle.
     */
    private fun createViewModelObserver(): ArticleDetailsViewModel.() -> Unit = {
        articleLoaded.observe(this@ArticleDetailsActivity, Observer(this@ArticleDetailsActivity::bindArticle))
    }

    private fun openCrosslink(id: TeaserItemId) {
        // Id and type come from the teaser, while the language is carried over from this screen.
        startActivity(createIntent(this, id.articleId, id.articleType, articleLanguage))
        FragmentHelper.applyTransition(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.let { actionBar ->
            actionBar.setBackgroundDrawable(ColorDrawable(Color.argb(0, 0, 0, 0)))
            actionBar.setHomeAsUpIndicator(ResourcesCompat.getDrawable(resources, R.drawable.ic_close, null))
            actionBar.setDisplayHomeAsUpEnabled(true)

            when (articleType) {
                ArticleTypes.NEWS -> actionBar.setTitle(R.string.news_title)
                else -> actionBar.title = ""
            }
        }
    }

    val articleLanguage: ArticleLanguageCodes
        get() = ArticleLanguageCodes.values()[intent.getIntExtra(ARTICLE_LANG_EXTRA, 0)]

    override fun finish() {
        super.finish()
        FragmentHelper.applyTransition(this, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val viewModelInit = createViewModelObserver()
        // The provider keeps the same view model across configuration changes, and onCreate
        // registers a fresh observer on it each time.
        val model = ViewModelProviders.of(this, viewmodelFactory)[ArticleDetailsViewModel::class.java]
        model.viewModelInit()
        viewmodel = model
        FragmentHelper.applyTransition(this, true)
        FragmentUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.background))
        val configuration: Configuration = this.resources.configuration
        // Light status bar only outside night mode
        if (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES) {
            FragmentUtils.applyDayTheme(this)
        }

        setupToolbar()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.knowledge_menu_zoom, menu)
        // The menu is shown only if the base class returns true.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_zoom_toggle -> {
                viewmodel.toggleTextSize()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, after onCreate, so the article is requested again each time the
        // activity returns to the foreground.
        viewmodel.setArticle(articleId, articleType, articleLanguage)
    }

}
