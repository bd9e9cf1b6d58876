/*
 * Builds the home screen's master container: a vertical LinearLayout that starts with a spacer,
 * followed by an offers list and a news list, each added only when the model reports such content.
 * The spacer height comes from the lowest non-image child already in the parent, so the lists
 * start below it. Each list gets a fresh TypedViewHolderAdapter. Its view holder factory holds
 * this builder and calls back through the companion object to bind images. No state is kept
 * between getView calls.
 */
package norlator.mobile.wub.de.apothekeelixier.homescreen.master

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.models.ContainerWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_homescreen.views.NewViewBuilder
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MasterWidgetBuilder : NewViewBuilder<ContainerWidget> {

    /**
     * Returns the non-image child whose bottom edge (y plus layoutParams.height) is largest, or
     * null when there is no such child. On a tie the earlier child stays, since only a strictly
     * larger end replaces it. Example: A at y 0 with height 100 ends at 100, and B at y 50 with
     * height 80 ends at 130, so B is returned.
     */
    private fun findLowestView(parent: ViewGroup) =
        ViewUtils.getChildren(parent)
            .filter { it !is ImageView }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.reduce { lowest, another ->
                val lowestEndsAt = lowest.y + lowest.layoutParams.height
                val anotherEndsAt = another.y + another.layoutParams.height

                if (lowestEndsAt < anotherEndsAt) another else lowest
            }

    /**
     * Null yields 0, so a parent with no non-image children gets a zero-height spacer. Otherwise
     * the result is the view's bottom plus 8 dp in pixels: y 120.7 truncates to 120, and with
     * height 200 and a conversion of 16 px the result is 336.
     */
    private fun computeSpacerHeight(viewWithMaxY: View?, context: Context) =
        viewWithMaxY?.let { view ->
            val paddingInDp = 8

            view.y.toInt() + view.layoutParams.height + ViewUtils.dpToPx(context, paddingInDp)
        } ?: 0

    /**
     * Passes this builder to the factory so that its rows can reach bindArticleView.
     */
    private fun createArticleAdapter(): TypedViewHolderAdapter<Any> {
        return TypedViewHolderAdapter.Builder<Any>()
                .apply { addBinding(ArticleTeaserViewHolderFactory(R.layout.li_knowledge, ArticleTeaser::class.java, this@MasterWidgetBuilder)) }
                .build()
    }

    private fun createOfferAdapter(): TypedViewHolderAdapter<Any> {
        return TypedViewHolderAdapter.Builder<Any>()
                .apply { addBinding(OfferViewHolderFactory(R.layout.li_hs_master_offer, Offer::class.java, this@MasterWidgetBuilder)) }
                .build()
    }

    private fun createNewsWidget(container: LinearLayout): View {
        return LayoutInflater
            .from(container.context)
            .inflate(R.layout.hs_master_widget_news, container, false)
            .apply {
                findViewById<RecyclerView>(R.id.uiMasterWidgetNewsRecycler)
                    .apply { adapter = createArticleAdapter() }

                findViewById<RecyclerView>(R.id.uiMasterWidgetNewsRecycler)
                    .apply { layoutManager = LinearLayoutManager(container.context) }
            }
    }

    private fun createOffersWidget(container: LinearLayout): View {
        return LayoutInflater
            .from(container.context)
            .inflate(R.layout.hs_master_widget_offers, container, false)
            .apply {
                findViewById<RecyclerView>(R.id.uiMasterWidgetOffersRecycler)
                    .apply { adapter = createOfferAdapter() }

                // Unlike the vertical news list, the offers list scrolls horizontally.
                findViewById<RecyclerView>(R.id.uiMasterWidgetOffersRecycler)
                    .apply { layoutManager = LinearLayoutManager(container.context, RecyclerView.HORIZONTAL, false) }
            }
    }

    private fun newLayoutParams(width: Int, height: Int) =
            LinearLayout.LayoutParams(width, height)

    /**
     * ImageLoader.clear runs before either branch, so each bind of a recycled row starts from a
     * cleared image view. A blank main image URL sets the placeholder directly instead of making a
     * request.
     */
    private fun bindArticleView(view: View, article: ArticleTeaser, size: Int) {
        ImageLoader.clear(view.findViewById<ImageView>(R.id.uiKnowledgeLiImage))
        if (article.image.mainImageUrl.isNotBlank()) {
            ImageLoader.load(view.findViewById<ImageView>(R.id.uiKnowledgeLiImage), ArticleImageConfigurator(article, size,
                R.drawable.ic_offers_placeholder
            ))
        } else {
            view.findViewById<ImageView>(R.id.uiKnowledgeLiImage).setImageResource(R.drawable.ic_offers_placeholder)
        }
    }

    private fun bindOfferView(view: View, model: Offer) {
        ImageLoader.load(view.findViewById<ImageView>(R.id.uiHsMasterLiOffersImage), OfferImageConfigurator(model))
    }

    private fun createContainer(context: Context) =
        LinearLayout(context)
            .apply {
                layoutParams = newLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                orientation = LinearLayout.VERTICAL
            }

    private fun createSpacer(context: Context, height: Int) =
            Space(context).apply {
                layoutParams = newLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            }

    /**
     * Positions are read from the parent's children as they stand when this runs. The spacer goes
     * first, so the offers and news widgets, added in that order, follow below it. The container
     * is returned, not attached to the parent here.
     */
    override fun getView(model: ContainerWidget, parent: ViewGroup): View {
        val context = parent.context
        val container = createContainer(context)
        // The spacer keeps the widgets below the lowest non-image child of the parent
        container.addView(createSpacer(context, computeSpacerHeight(findLowestView(parent), context)))

        if(model.hasOffers())
            container.addView(createOffersWidget(container))

        if(model.hasNews())
            container.addView(createNewsWidget(container))

        return container
    }

    /**
     * Lets the view holder factories, which are separate classes, call the private bind methods on
     * the builder instance they were given.
     */
    companion object {
        fun bindArticleTeaser(builder: MasterWidgetBuilder, view: View, article: ArticleTeaser, size: Int) {
            builder.bindArticleView(view, article, size)
        }

        fun bindOffer(builder: MasterWidgetBuilder, view: View, offer: Offer) {
            builder.bindOfferView(view, offer)
        }
    }
}
