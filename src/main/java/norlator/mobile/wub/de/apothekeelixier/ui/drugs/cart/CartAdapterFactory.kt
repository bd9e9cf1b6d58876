/*
 * Builds the cart list adapter, which shows two kinds of rows: order entries and section headers.
 * Each kind gets its own binding, keyed by its CartItem subclass, that inflates its own layout.
 * Each bound row is handed to a binder that is created once here and shared by every row of that
 * kind. The callbacks passed in reach the rows only through these binders. The header binder is
 * picked by device type, so only tablets receive the add-items and cart-modifiable callbacks.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemInfoFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemComparator
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import mobile.wub.de.SertuernerApothekeEverswinkel.R

fun createAdapter(
        deviceType: DeviceType,
        themer: ThemeColorApplier,
        titleExtractor: ItemTitleProvider,
        subtitleExtractor: ItemInfoFormatter,
        onRemoveOrder: (Long) -> Unit,
        onAmountChanged: (Long, Int) -> Unit,
        itemCanBeModified: (Long) -> Boolean,
        cartCanBeModified: () -> Boolean,
        autIdemStateChanged: (Long, Boolean) -> Unit,
        addNewItems: () -> Unit
): TypedViewHolderAdapter<CartItem> {
    val builder = TypedViewHolderAdapter.Builder<CartItem>()

    // Created once and invoked for every order row on each bind, so all order rows share the same
    // set of callbacks.
    val orderItemBinder = OrderItemBinder(
            themer,
            titleExtractor,
            subtitleExtractor,
            onRemoveOrder,
            onAmountChanged,
            itemCanBeModified,
            autIdemStateChanged
    )

    builder.addBinding(object : AbstractItemBinding<CartItem.Order>(CartItem.Order::class.java) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CartItem.Order> =
                object : ItemViewHolder<CartItem.Order>(R.layout.li_cart_contents_item, parent) {
                    override fun bind(dataItem: CartItem.Order) {
                        orderItemBinder(this, dataItem)
                    }
                }
    })


    // Only the tablet header receives addNewItems and cartCanBeModified; the phone header binder
    // is built without any callbacks.
    val headerBinder = if (deviceType == DeviceType.TABLET) {
        CartHeaderTabletBinder(addNewItems, cartCanBeModified)
    } else {
        CartHeaderPhoneBinder()
    }

    builder.addBinding(object : AbstractItemBinding<CartItem.Header>(CartItem.Header::class.java) {
        override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CartItem.Header> =
                object : ItemViewHolder<CartItem.Header>(R.layout.li_cart_contents_header, parent) {
                    override fun bind(dataItem: CartItem.Header) {
                        headerBinder(this, dataItem)
                    }
                }
    })

    // The comparison of cart items inside the built adapter is delegated to CartItemComparator.
    builder.setItemComparator(ItemComparator(CartItemComparator))

    return builder.build()
}
