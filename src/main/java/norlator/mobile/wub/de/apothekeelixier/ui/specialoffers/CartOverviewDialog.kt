/*
 * Shows a full-screen preview of the current cart, loading it each time the dialog starts through
 * SpecialOfferCartUseCase and rendering it in one RecyclerView with three row kinds. showCartItems
 * flattens the cart into a mixed list of offer orders, the CartPreview summary, a title string and
 * the remaining orders, and the adapter picks a view holder by each element's class. The order and
 * summary view holders receive this dialog and use its internal helpers and strings, so they rely
 * on its view still existing. A loading flag toggles the loading layout and disables the edit
 * button while the cart request runs, and the subscription is disposed when the view is destroyed.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.specialoffers

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item.ItemType
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.imageUrl
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.modules.specialoffers.domain.Offer
import norlator.mobile.wub.de.apothekeelixier.ui.base.FullscreenDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.CartPreview
import norlator.mobile.wub.de.apothekeelixier.ui.specialoffers.viewmodel.SpecialOfferCartUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.LoadingLayout
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

import io.reactivex.disposables.Disposables

import java.io.File
import javax.inject.Inject

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartOverviewDialog : FullscreenDialogFragment(R.layout.dialog_cart_overview) {

    @Inject
    lateinit var specialOfferCartUseCase: SpecialOfferCartUseCase
    @Inject
    lateinit var titleExtractor: ItemTitleProvider

    /**
     * Holds the current cart subscription; it starts empty so loadCart can dispose it
     * unconditionally before the first request.
     */
    private var cartDisposable = Disposables.empty()
    /**
     * Evaluated on first use and then cached; it decides whether the long package count is visible
     * in each order row.
     */
    private val isTablet: Boolean by lazy { deviceType.isTablet() }

    /**
     * Rows are matched by runtime class: String for section titles, Order for cart lines and
     * CartPreview for the offer summary, so showCartItems must only add those three types.
     */
    private val adapter: TypedViewHolderAdapter<Any> by lazy {
        TypedViewHolderAdapter.Builder<Any>()
            .addBinding(TitleViewHolderFactory(R.layout.li_cart_preview_title, String::class.java))
            .addBinding(OrderViewHolderFactory(R.layout.li_cart_preview_item, Order::class.java, this@CartOverviewDialog))
            .addBinding(SummaryViewHolderFactory(R.layout.li_cart_preview_summary, CartPreview::class.java, this@CartOverviewDialog))
            .build()
    }


    /**
     * Reloading here refreshes the cart whenever the dialog becomes visible again, after
     * onViewCreated has set up the adapter and views.
     */
    override fun onStart() {
        super.onStart()
        loadCart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener {
            dismissAllowingStateLoss()
        }

        val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
        recyclerView.adapter = adapter

        val editCartButton: AppCompatTextView = view.findViewById(R.id.btn_edit_cart)
        // Closes the dialog and opens the main activity on the preorder deep link, where the full
        // cart is edited.
        editCartButton.setOnClickListener {
            dismiss()
            val deepLinkUri = getString(AppNavigation.PREORDER.intentNavigationUri)
            MainActivity.launch(requireContext(), deepLinkUri)
        }
        themer.applyLightButtonStyle(editCartButton)
    }

    /**
     * Disposing before the view goes away stops setLoading and showCartItems, which call
     * requireView, from running on a destroyed view.
     */
    override fun onDestroyView() {
        cartDisposable.dispose()
        super.onDestroyView()
    }


    /**
     * Price, label, separator and total are shown only when the order's own offer has a price. The
     * per-unit text depends on the separately passed offer. The package count text is always set
     * but visible only on tablets. Example: amount 3 and price 2.5 give a total formatted from
     * 7.5.
     */
    internal fun bindOrderDetails(
        itemView: View,
        order: Order,
        offer: Offer?
    ) {
        val amountLong: TextView = itemView.findViewById(R.id.amount_long)
        amountLong.setVisible(isTablet)

        // Resolves to the offer's unit price, or null when there is no offer, no pricing or no
        // price.
        val price = order.offer?.pricing?.let {
            if (it.price != null) it else null
        } ?.price

        if (price != null) {
            itemView.findViewById<TextView>(R.id.amount_price).apply {
                text = itemView.context.getString(R.string.amount_price, order.amount, price)
            }
            itemView.findViewById<TextView>(R.id.priceLabel).apply {
                setVisible(true)
            }
            itemView.findViewById<View>(R.id.separator).apply {
                setVisible(true)
            }
            itemView.findViewById<TextView>(R.id.total_price).apply {
                setVisible(true)
                text = itemView.context.getString(R.string.price_format, price * order.amount)
            }
        } else {
            itemView.findViewById<TextView>(R.id.amount_price).apply {
                setVisible(false)
            }
            itemView.findViewById<TextView>(R.id.total_price).apply {
                setVisible(false)
            }
            itemView.findViewById<TextView>(R.id.priceLabel).apply {
                setVisible(false)
            }
            itemView.findViewById<View>(R.id.separator).apply {
                setVisible(false)
            }
        }

        itemView.findViewById<TextView>(R.id.amount_long).apply {
            text = itemView.context.resources.getQuantityString(
                R.plurals.order_packages,
                order.amount,
                order.amount
            )
        }

        // After this check the compiler treats offer as non-null, so pricing.perUnit can be read
        // directly below.
        if (offer?.pricing?.price != null) {
            itemView.findViewById<TextView>(R.id.pricePerUnit).apply {
                setVisible(true)
                text = offer.pricing.perUnit
            }
        } else {
            itemView.findViewById<TextView>(R.id.pricePerUnit).apply {
                setVisible(false)
            }
        }
    }

    /**
     * Throws if the order has no orderItem. Offer images take precedence. Drugs fall back to the
     * item's own image URL and photos to a file URI built from the photo's full path. Free-text
     * items have no fallback and can return null.
     */
    internal fun getOrderImageUrl(order: Order): String? {
        val orderItem = order.orderItem!!
        return when (orderItem.itemType) {
            ItemType.DRUG -> {
                order.offer?.imageUrl ?: orderItem.imageUrl?.toString()
            }
            ItemType.FREETEXT -> {
                order.offer?.imageUrl
            }
            ItemType.PHOTO -> {
                order.offer?.imageUrl ?: Uri.fromFile(File(orderItem.photo!!.fullPath)).toString()
            }
            else -> ""
        }
    }

    /**
     * Picks the placeholder icon by item type; unrecognised types get the medicine icon, the same
     * as drugs.
     */
    internal fun getOrderIconRes(order: Order): Int {
        return when (order.orderItem!!.itemType) {
            ItemType.DRUG -> R.drawable.ic_medicine
            ItemType.FREETEXT -> R.drawable.ic_pen
            ItemType.PHOTO -> R.drawable.ic_camera
            else -> R.drawable.ic_medicine
        }
    }

    /**
     * A null URL makes Picasso show only the placeholder; fit() waits until the ImageView has been
     * measured before loading.
     */
    internal fun loadImage(itemView: View, orderImageUrl: String?, placeholderResId: Int) {
        Picasso.get().load(orderImageUrl)
            .placeholder(placeholderResId)
            .fit()
            .centerCrop()
            .into(itemView.findViewById<ImageView>(R.id.image))
    }

    /**
     * Disposing the earlier request first means repeated onStart calls never leave two
     * subscriptions updating the same view.
     */
    private fun loadCart() {
        cartDisposable.dispose()
        cartDisposable = specialOfferCartUseCase.start()
            .applySchedulers()
            .doOnSubscribe {
                setLoading(true)
            }
            .doFinally {
                setLoading(false)
            }
            .subscribe({
                showCartItems(it)
            }, {
                AppLog.e(null, "", it)
                Toast.makeText(requireContext(), "There was an error reading your cart", Toast.LENGTH_SHORT).show()
            })
    }

    private fun setLoading(loading: Boolean) {
        val loadingLayout: LoadingLayout = requireView().findViewById(R.id.loading_layout)
        loadingLayout.setLoadingVisible(loading)

        val editCartButton: AppCompatTextView = requireView().findViewById(R.id.btn_edit_cart)
        editCartButton.isEnabled = !loading
    }

    /**
     * Offer orders are followed by the CartPreview summary row, and other orders are preceded by a
     * title row. Empty groups add nothing, so an empty cart yields an empty list and shows the
     * empty-cart text. Example: two offer orders and one other order give five rows: order, order,
     * summary, title, order.
     */
    private fun showCartItems(cart: Cart) {
        val cartPreview = CartPreview(cart)
        val items = ArrayList<Any>()

        if (cartPreview.offerItems.isNotEmpty()) {
            items.addAll(cartPreview.offerItems)
            items += cartPreview
        }

        if (cartPreview.otherItems.isNotEmpty()) {
            items += getString(R.string.cart_overview_other_items_title)
            items.addAll(cartPreview.otherItems)
        }

        // The button gets the continue label only when there are rows; for an empty cart it keeps
        // the label from the layout.
        if (items.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.btn_edit_cart)
                    .setText(R.string.offers_continue)
        }

        adapter.setItems(items)
        requireView().findViewById<TextView>(R.id.cart_empty)
                .visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }
}
