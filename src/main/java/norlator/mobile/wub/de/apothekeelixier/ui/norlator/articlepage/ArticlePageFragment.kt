/*
 * Hosts one page of an article, named by an article index and a page index read from the fragment
 * arguments. Once the view is created, ArticlePageInflater fills the inflated frame with that
 * page's content. After that, resume, pause and view destruction are each sent to the
 * WidgetController as events carrying both indices. newInstance stores the indices under the keys
 * the argument delegates read.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import dagger.android.support.AndroidSupportInjection

import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController.WidgetEvent
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController.WidgetEventType

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ArticlePageFragment : Fragment() {

    //
    // state
    //

    private val articleIndex by argument<Int>(ARTICLE_INDEX)
    /**
     * Both indices come from the arguments under the keys at the end of the file.
     */
    private val pageIndex by argument<Int>(PAGE_INDEX)

    //
    // dependencies
    //

    @Inject lateinit var articlePageInflater: ArticlePageInflater
    /**
     * Receives the lifecycle events for this page's widgets.
     */
    @Inject lateinit var widgetController: WidgetController

    override fun onAttach(activity: Activity) {
        // Injection runs before super.onAttach, so both fields are set before any later lifecycle
        // callback uses them.
        AndroidSupportInjection.inject(this)
        super.onAttach(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.norlator_page, container, false) as FrameLayout

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = view as ViewGroup
        // Fills the root with the content for this article and page.
        articlePageInflater.inflateArticlePage(root, articleIndex, pageIndex)
    }

    override fun onResume() {
        prepareView(view)
        super.onResume()
        // Dispatched after super.onResume, so widgets hear of it once the fragment is resumed. The
        // pause and destroy events are also sent after super.
        widgetController.dispatchEvent(
            WidgetEvent(WidgetEventType.ON_RESUME, articleIndex, pageIndex)
        )
    }

    override fun onPause() {
        super.onPause()
        widgetController.dispatchEvent(
            WidgetEvent(WidgetEventType.ON_PAUSE, articleIndex, pageIndex)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Sent after super has run. Each event carries both indices, which identify the page.
        widgetController.dispatchEvent(
            WidgetEvent(WidgetEventType.ON_DESTROY_VIEW, articleIndex, pageIndex)
        )
    }

    @Suppress("UNUSED_PARAMETER")
    private fun prepareView(view: View?) {
    }

    companion object Factory {

        /**
         * For example, newInstance(2, 0) stores ARTICLE_INDEX as 2 and PAGE_INDEX as 0.
         */
        fun newInstance(articleIndex: Int, pageIndex: Int): ArticlePageFragment =
            ArticlePageFragment().apply {
                withArguments(
                    ARTICLE_INDEX to articleIndex,
                    PAGE_INDEX to pageIndex
                )
            }
    }
}

/**
 * These keys are shared by the delegates and newInstance, so writing and reading stay matched.
 */
private const val ARTICLE_INDEX = "ARTICLE_INDEX"
private const val PAGE_INDEX = "PAGE_INDEX"
