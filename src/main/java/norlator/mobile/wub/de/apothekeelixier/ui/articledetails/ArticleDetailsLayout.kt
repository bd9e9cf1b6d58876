/*
 * Shows one article inside a loading frame and lets the reader switch to a larger font. Each
 * constructor calls initViews, which inflates the root layout and finds the scroll view and the
 * article container. Assigning currentArticle clears the container, scrolls to the top and
 * rebuilds the content in this order: header, chapters (each with its HTML in a WebView), author,
 * cross links and media credits. It then hides the loading indicator, stores each TextView's pixel
 * size in a view tag and applies the useBigFont setting on top of those stored sizes.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.articledetails

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Article
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.Chapter
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.CrossLink
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTypes
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.displayable.TeaserItemId
import norlator.mobile.wub.de.apothekeelixier.ui.webview.NightModeAwareWebView
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArticleDetailsLayout : FrameLayout {

    private lateinit var rootView: LoadingLayout
    private lateinit var scrollView: ScrollView
    private lateinit var articleLayout: LinearLayout
    /**
     * Every assignment immediately resizes the whole view tree, working from the stored original
     * sizes.
     */
    var useBigFont: Boolean = false
        set(value) {
            field = value
            applyTextSizeToRoot(value)
        }

    /**
     * Read only by showArticle, which skips the author line for GLOSSARY articles, so it must be
     * assigned before currentArticle.
     */
    lateinit var currentArticleClass : ArticleTypes

    /**
     * Every assignment rebuilds all of the content, even when the same article is assigned again.
     */
    var currentArticle: Article = Article.NONE
        set(value) {
            field = value
            loadArticle(value)
        }

    private fun addAuthorView(author: String?) {

        // A null author adds nothing, but an empty string still adds an empty, padded line.
        if (author != null) {
            // vertical padding around the author line
            val padding = resources.getDimension(R.dimen.article_author_padding).toInt()

            val authorView = TextView(context).apply {
                layoutParams = createWrapContentParams()
                setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                setTypeface(null, Typeface.ITALIC)
                setPadding(0, padding, 0, padding)
                text = author
            }

            articleLayout.addView(authorView)
        }

    }

    /**
     * Runs synchronously, so the loading indicator shown by loadArticle is hidden again in the
     * same call.
     */
    private fun showArticle(article: Article) {
        addArticleHeader(article)

        for (chapter in article.chapters) {
            // Chapters pass an empty lead text, so their lead TextView keeps the visibility it has
            // in the inflated layout.
            addChapter(chapter.title, chapter.content, "")
        }

        if (currentArticleClass != ArticleTypes.GLOSSARY) {
            addAuthorView(article.author)
        }

        addCrossLinks(article.crossLinks)
        addMediaCredits(article.chapters)

        rootView.setLoadingVisible(false)
        // Sizes are stored before the boost is applied, so the tag holds the unboosted size and a
        // repeated boost adds 6 dp once instead of adding it again each time.
        saveOriginalTextSizes(rootView)
        applyTextSizeToRoot(useBigFont)
    }

    private fun loadArticle(article: Article) {
        rootView.setLoadingVisible(true)

        // Removes the old article without requesting a layout pass; adding the new views
        // afterwards triggers one.
        articleLayout.removeAllViewsInLayout()

        // Brings a newly assigned article back to its top instead of keeping the previous scroll
        // position.
        scrollView.fullScroll(View.FOCUS_UP)


        showArticle(article)
    }

    private fun createWrapContentParams() = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    /**
     * Called with the id and type of a tapped cross link; it does nothing by default.
     */
    var onCrossLinkSelected: (TeaserItemId) -> Unit = defaultCrossLinkListener

    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initViews()
    }

    constructor(
        context: Context,
        attrs: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initViews()
    }

    private fun addArticleHeader(article: Article) {
        addChapter(article.title, article.content, article.leadText)
    }

    /**
     * With attachToRoot set to false, the parent only supplies layout params, and the caller adds
     * the inflated view where it belongs.
     */
    private fun inflateLayout(layoutId: Int, parent: ViewGroup): ViewGroup = LayoutInflater.from(context)
        .inflate(layoutId, parent, false) as ViewGroup

    private fun addChapter(chapterTitle: String?, chapterContent: String, leadText: String) {
        // Inflated against this frame only for its layout params; the chapter is added to
        // articleLayout below.
        val chapterLayout = inflateLayout(R.layout.article_details_chapter, this)

        val chapterTitleView = chapterLayout.findViewById<TextView>(R.id.chapter_title)
        val chapterLeadTextView = chapterLayout.findViewById<TextView>(R.id.chapter_lead_text)
        chapterTitleView.text = chapterTitle

        // Blank lead text leaves the lead view in its inflated state, so only the article header
        // normally shows one.
        if (leadText.isNotBlank()) {
            chapterLeadTextView.visibility = View.VISIBLE
            chapterLeadTextView.text = leadText
        }

        val webView = chapterLayout.findViewById<WebView>(R.id.articleWebView)

        loadHtmlIntoWebView(webView, chapterContent)

        articleLayout.addView(chapterLayout)
    }

    private fun addCrossLinks(crossLinks: List<CrossLink>) {
        if (crossLinks.isNotEmpty()) {
            val crossLinksViewParent = inflateLayout(R.layout.article_details_crosslinks, this)

            val crossLinkViews = crossLinksViewParent.findViewById<LinearLayout>(R.id.crosslinks_list)

            for (crossLink in crossLinks) {
                val crossLinkView = inflateLayout(R.layout.article_details_crosslink_item, crossLinksViewParent)
                val crossLinkTitle = crossLinkView.findViewById<TextView>(R.id.crosslink_title)
                crossLinkTitle.text = crossLink.title
                crossLinkViews.addView(crossLinkView)

                crossLinkView.setOnClickListener {
                    // ArticleTypes.valueOf throws IllegalArgumentException when the type string
                    // matches no constant exactly.
                    onCrossLinkSelected(TeaserItemId(crossLink.id, ArticleTypes.valueOf(crossLink.type)))
                }
            }

            articleLayout.addView(crossLinksViewParent)
        }

    }

    /**
     * Collects the credits of all chapters into one block, which is added only when at least one
     * credit string exists.
     */
    private fun addMediaCredits(chapters: List<Chapter>) {
        var anyCredit = false
        val mediaCreditsView = inflateLayout(R.layout.article_details_mediacredits, this)


        for (chapter in chapters) {
            if (chapter.mediaCredits != null && chapter.mediaCredits.mediaCreditsList.size > 0) {

                for (mediaCredit in chapter.mediaCredits.mediaCreditsList) {

                    val mediaCreditsTextView = TextView(context).apply {
                        layoutParams = createWrapContentParams()
                        setTextColor(ContextCompat.getColor(context, R.color.text_secondary))
                        text = mediaCredit
                    }

                    mediaCreditsView.addView(mediaCreditsTextView)
                    anyCredit = true
                }
            }
        }

        if (anyCredit) {
            articleLayout.addView(mediaCreditsView)
        }
    }

    private fun loadHtmlIntoWebView(webView: WebView, article: String) {
        val context = webView.context

        // A transparent background lets the layout's own background show behind the HTML.
        webView.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        // A null encoding means the string is not base64; the charset is given in the MIME type
        // instead.
        webView.loadData(article, "text/html; charset=UTF-8", null)
    }

    /**
     * Recurses through the whole tree and animates the size change. For example, if dpToPx(6)
     * returns 12 px, a TextView stored at 32 px becomes 44 px when boosted and goes back to 32 px
     * when the boost is turned off.
     */
    private fun applyTextSize(viewGroup: ViewGroup, applyBoost: Boolean) {
        TransitionManager.beginDelayedTransition(this)
        for (child in ViewUtils.getChildren(viewGroup)) {
            if (child is TextView) {
                // the big font adds a fixed amount on top of the original text size
                val extraTextSize = ViewUtils.dpToPx(context, 6).toFloat()
                val newSize = if (applyBoost) {
                    getOriginalTextSize(child) + extraTextSize
                } else {
                    getOriginalTextSize(child)
                }

                child.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize)
            } else if (child is ViewGroup) {
                applyTextSize(child, applyBoost)
            }
        }

        applyTextSizeToWebviews(articleLayout, applyBoost)
    }

    /**
     * WebViews are scaled by textZoom (140 percent boosted, 100 percent normal) rather than by
     * pixel size, so they do not need any stored sizes.
     */
    private fun applyTextSizeToWebviews(layout: LinearLayout, applyBoost: Boolean) {
        val zoomPercentage = if (applyBoost) {
            140
        } else {
            100
        }

        // Only direct children of the article container that hold an articleChapterRoot are
        // chapters; the author, cross-link and credit views are filtered out here.
        ViewUtils
            .getChildren(layout)
            .filter { chapterLayout -> chapterLayout.findViewById<LinearLayout>(R.id.articleChapterRoot) != null }
            .map { chapterLayout -> chapterLayout.findViewById<LinearLayout>(R.id.articleChapterRoot) }
            .map { chapterRootView -> chapterRootView.findViewById<NightModeAwareWebView>(R.id.articleWebView) }
            .forEach { webView ->
                webView.settings.textZoom = zoomPercentage
            }
    }

    private fun applyTextSizeToRoot(applyBoost: Boolean) {
        applyTextSize(rootView, applyBoost)
    }

    /**
     * Fills the lateinit fields, so it must run before either property setter is used.
     */
    fun initViews() {
        rootView = inflateLayout(R.layout.article_details, this) as LoadingLayout
        articleLayout = rootView.findViewById<LinearLayout>(R.id.main_article_layout)

        scrollView = rootView.findViewById(R.id.article_details_scroll)

        addView(rootView)
    }

    /**
     * Drops the current listener so that later cross-link taps do nothing.
     */
    fun resetCrossLinkListener() {
        onCrossLinkSelected = defaultCrossLinkListener
    }

    /**
     * Holds the shared no-op listener and the tag helpers, which only use the views passed to
     * them.
     */
    companion object TextSizeHelper {
        private val defaultCrossLinkListener: (TeaserItemId) -> Unit = {}

        // the original text size of each TextView is kept in a view tag
        private fun getOriginalTextSize(view: TextView): Float {
            // Requires saveOriginalTextSize to have run on this view first, because the cast fails
            // if the tag is missing.
            return view.getTag(R.id.article_details_layout_textview_size) as Float
        }

        private fun saveOriginalTextSize(view: TextView) {
            // textSize is in pixels, which matches the COMPLEX_UNIT_PX unit used when the size is
            // set again.
            view.setTag(R.id.article_details_layout_textview_size, view.textSize)
        }

        /**
         * Walks nested ViewGroups so that TextViews inside inflated chapter and cross-link layouts
         * are tagged too.
         */
        private fun saveOriginalTextSizes(viewGroup: ViewGroup) {
            ViewUtils.getChildren(viewGroup).forEach {
                if (it is TextView) {
                    saveOriginalTextSize(it)
                } else if (it is ViewGroup) {
                    saveOriginalTextSizes(it)
                }
            }
        }
    }

}
