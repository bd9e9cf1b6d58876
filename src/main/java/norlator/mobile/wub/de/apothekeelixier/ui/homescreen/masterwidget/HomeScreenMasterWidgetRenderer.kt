/*
 * Builds the home-screen master widget as a vertical LinearLayout holding three things in order: a
 * spacer that drops below the parent's existing non-image children, an optional horizontal offers
 * list, and an optional vertical news list. Each list is shown only when both the pharmacy app
 * config and the widget model enable it. Each list gets a TypedViewHolderAdapter with one factory
 * for one item type. The list is added to the layout empty and is filled later by subscribing to
 * its use case. One Disposable per list holds the current subscription, and createView needs
 * non-null details.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.homescreen.masterwidget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import norlator.mobile.wub.de.apothekeelixier.commons.ImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleTeaser
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenMasterWidget
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseWidgetRenderer
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase.LoadHomeScreenNewsListUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.usecase.LoadHomeScreenOffersUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import kotlinx.android.synthetic.main.hs_master_widget_news.view.*
import kotlinx.android.synthetic.main.hs_master_widget_offers.view.*
import kotlinx.android.synthetic.main.li_hs_master_offer.view.*
import kotlinx.android.synthetic.main.li_knowledge.view.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class HomeScreenMasterWidgetRenderer(
    private val navigationHelper: PharmacyNavigator,
    private val loadHomeScreenNewsListUseCase: LoadHomeScreenNewsListUseCase,
    private val loadHomeScreenOffersUseCase: LoadHomeScreenOffersUseCase
) : BaseWidgetRenderer<HomeScreenMasterWidget>() {

    /**
     * Both start already disposed, so the first dispose() in loadNews or loadOffers does nothing;
     * after that each field holds only the latest subscription for its list.
     */
    private var newsSubscription: Disposable = Disposables.disposed()
    private var offersSubscription: Disposable = Disposables.disposed()

    /**
     * The inflated news view is added to the container before any data arrives, so it stays empty
     * until the news use case emits a list.
     */
    private fun addNewsWidget(context: Context, container: LinearLayout, details: PharmacyDetails) {
        val newsAdapter: TypedViewHolderAdapter<Any> =
            TypedViewHolderAdapter.Builder<Any>().addBinding(ArticleItemFactory(R.layout.li_knowledge, ArticleTeaser::class.java, context))
                .build()

        val contentView =
            LayoutInflater.from(context).inflate(R.layout.hs_master_widget_news, container, false)

        contentView.uiMasterWidgetNewsRecycler.adapter = newsAdapter
        contentView.uiMasterWidgetNewsRecycler.layoutManager = LinearLayoutManager(context)


        container.addView(contentView)

        loadNews(newsAdapter)
    }

    /**
     * Follows the same steps as addNewsWidget but lays the list out horizontally, and it hands the
     * factory this renderer and the pharmacy details.
     */
    private fun addOffersWidget(details: PharmacyDetails, context: Context, container: LinearLayout) {
        val offersAdapter: TypedViewHolderAdapter<Any> =
            TypedViewHolderAdapter.Builder<Any>().addBinding(OfferItemFactory(R.layout.li_hs_master_offer, Offer::class.java, this, details, context))
                .build()


        val contentView =
            LayoutInflater.from(context).inflate(R.layout.hs_master_widget_offers, container, false)

        contentView.uiMasterWidgetOffersRecycler.adapter = offersAdapter
        contentView.uiMasterWidgetOffersRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)


        container.addView(contentView)

        // OffersAdapterUpdater is passed where loadOffers expects a (List<Offer>) -> Unit
        // callback, so each emitted offer list goes through it into offersAdapter.
        loadOffers(OffersAdapterUpdater(offersAdapter))
    }

    /**
     * Disposing first means a repeat call replaces the news subscription instead of adding a
     * second live one that also writes into an adapter; load errors go to an ErrorConsumer with a
     * fixed message.
     */
    private fun loadNews(newsAdapter: TypedViewHolderAdapter<Any>) {
        newsSubscription.dispose()
        newsSubscription = loadHomeScreenNewsListUseCase.start()
            .subscribe(
                NewsAdapterUpdater(newsAdapter),
                ErrorConsumer("Could not load news")
            )
    }

    /**
     * Works like loadNews, except that its ErrorConsumer also gets LoadErrorLogger.
     */
    private fun loadOffers(adapter: ((List<Offer>) -> Unit)?) {
        offersSubscription.dispose()
        offersSubscription = loadHomeScreenOffersUseCase.start()
            .subscribe(
                adapter,
                ErrorConsumer("Could not load special offers in homescreen", LoadErrorLogger)
            )
    }


    /**
     * Children are added as spacer, then offers, then news. details is force-unwrapped below, so
     * passing null throws a NullPointerException.
     */
    override fun createView(
        model: HomeScreenMasterWidget,
        parentLayout: ViewGroup,
        context: Context,
        details: PharmacyDetails?
    ): View {
        val container = LinearLayout(context).apply {
            layoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.VERTICAL
        }

        // Top offset: bottom edge of the lowest non-image child of the parent plus 8dp
        val (_, offset) = ViewUtils.getChildren(parentLayout)
            .filterNot { it is ImageView }
            .maxByOrNull { it.y + it.layoutParams.height }
            ?.let { it.y.toInt() + it.layoutParams.height }
            ?.let { it + ViewUtils.dpToPx(context, 8) }
            .let { 0 to (it ?: 0) }

        // Worked example: if the lowest non-image child has y = 120 and a height of 200 px, and
        // 8dp converts to 16 px, the spacer is 120 + 200 + 16 = 336 px tall. With no non-image
        // children it is 0 px tall.
        container.addView(
            Space(
                context
            )
                .apply {
                    layoutParams =
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, offset)
                }
        )

        // Both the app-config switch and the model flag must be true. The plain details access at
        // the next check relies on the smart cast from this !!.
        if (details!!.appConfig.specialOffers.enabled && model.offers) {
            addOffersWidget(details, context, container)
        }
        if (details.appConfig.news.enabled && model.news) {
            addNewsWidget(context, container, details)
        }




        return container
    }

    /**
     * Registered for ArticleTeaser, so the adapter sends only teaser items to this factory. Its
     * context is read inside bind for the image size.
     */
    class ArticleItemFactory(
        @LayoutRes private val layoutRes: Int,
        private val teaserClass: Class<ArticleTeaser>,
        private val context: Context
    ) :
        TypedViewHolderAdapter.ViewHolderFactory<ArticleTeaser, ArticleItemFactory.ArticleTeaserViewHolder>(
            teaserClass
        ) {
        override fun createViewHolder(parent: ViewGroup): ArticleTeaserViewHolder =
            ArticleTeaserViewHolder(parent, layoutRes, parent)


        /**
         * Declared inner so that bind can reach the factory's context.
         */
        inner class ArticleTeaserViewHolder(parent: ViewGroup?, layoutRes: Int, context: ViewGroup?) :
            ItemViewHolder<Any>(layoutRes, context) {
            override fun bind(dataItem: Any) {
                // This cast works as a smart cast, so the rest of bind reads ArticleTeaser fields
                // directly.
                dataItem as ArticleTeaser

                itemView.uiKnowledgeLiText.text = dataItem.title
                val imageSize = context.resources.getDimensionPixelSize(R.dimen.news_img_size)
                itemView.setOnClickListener(ArticleClickListener(dataItem, this))
                // The image view is cleared before each bind so that a recycled row does not keep
                // the previous item's image.
                ImageLoader.clear(itemView.uiKnowledgeLiImage)
                // A non-blank URL loads a square, cropped image of news_img_size with a
                // placeholder; a blank URL shows a fixed drawable and loads nothing.
                when {
                    dataItem.image.mainImageUrl.isNotBlank() -> ImageLoader.load(itemView.uiKnowledgeLiImage, {
                        url(dataItem.image.mainImageUrl)
                        placeholder(R.drawable.ic_newsplaceholder)
                        width(imageSize)
                        height(imageSize)
                        cropped(true)
                    })
                    else -> itemView.uiKnowledgeLiImage.setImageResource(R.drawable.ic_clock_black54)
                }
            }
        }
    }

    /**
     * Registered for Offer items. It keeps the renderer and the pharmacy details next to the
     * context used for string formatting.
     */
    class OfferItemFactory(
        @LayoutRes private val layoutRes: Int,
        private val offerClass: Class<Offer>,
        private val homeScreenMasterWidgetRenderer: HomeScreenMasterWidgetRenderer,
        private val offerDetail: PharmacyDetails,
        private val context: Context
    ) :
        TypedViewHolderAdapter.ViewHolderFactory<Offer, OfferItemFactory.OfferViewHolder>(offerClass) {
        override fun createViewHolder(parent: ViewGroup): OfferViewHolder =
            OfferViewHolder(parent, layoutRes, parent)


        inner class OfferViewHolder(parent: ViewGroup?, layoutRes: Int, context: ViewGroup?) :
            ItemViewHolder<Any>(layoutRes, context) {
            override fun bind(dataItem: Any) {
                dataItem as Offer

                itemView.setOnClickListener(OfferClickListener(dataItem, this))
                itemView.uiHsMasterLiOffersTitle.text = dataItem.title
                // Price and PZN are formatted through string resources, so their layout follows
                // the price_format and hs_master_offers_pzn templates.
                itemView.uiHsMasterLiOffersPrice.text = context.getString(R.string.price_format, dataItem.pricing.price)
                itemView.uiHsMasterLiOffersPzn.text = context.getString(R.string.hs_master_offers_pzn, dataItem.pzn)

                // Unlike news rows, there is no blank-URL check or clear here; every offer row
                // starts an image load with a placeholder.
                ImageLoader.load(itemView.uiHsMasterLiOffersImage, {
                    url(dataItem.imageUrl)
                    placeholder(R.drawable.ic_newsplaceholder)
                })
            }
        }
    }

}
