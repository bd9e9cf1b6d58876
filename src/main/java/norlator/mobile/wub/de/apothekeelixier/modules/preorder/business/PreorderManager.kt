package norlator.mobile.wub.de.apothekeelixier.modules.preorder.business

import com.j256.ormlite.dao.Dao
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import java.util.Date

/**
 * The user's carts and their orders in the database.
 */
class PreorderManager(private val cartDao: Dao<Cart, Long>, private val orderDao: Dao<Order, Long>) {

    /** All carts with their orders. */
    val allCartsStream: Observable<List<Cart>>
        get() = Observable.fromCallable { cartDao.queryForAll().map { withOrders(it) } }

    fun cartById(cartId: Long): Single<Cart> = Single.fromCallable {
        val cart = cartDao.queryForId(cartId) ?: throw NoSuchElementException("No cart with id $cartId")
        withOrders(cart)
    }

    /** Saves the order into the cart and marks the cart as modified. */
    fun createOrUpdateOrder(cart: Cart, order: Order): Completable = Completable.fromAction {
        order.cart = cart
        orderDao.createOrUpdate(order)
        cart.dateModified = Date()
        cartDao.update(cart)
    }

    /** Adds one of the item to the newest open cart, which is created when there is none. */
    fun addItemToCurrentCart(item: Item): Single<Order> = Single.fromCallable {
        val cart = currentCart() ?: Cart(isOpen = true, date = Date()).also { cartDao.create(it) }
        val order = Order(item).apply { incrementAmount(1) }
        createOrUpdateOrder(cart, order).blockingAwait()
        order
    }

    private fun currentCart(): Cart? =
        cartDao.queryBuilder()
            .orderBy(Cart.COLUMN_DATE, false)
            .where().eq(Cart.COLUMN_IS_OPEN, true)
            .queryForFirst()

    private fun withOrders(cart: Cart): Cart = cart.apply {
        orderList = orderDao.queryForEq(Order.COLUMN_CART, cart)
            .sortedWith(Comparator(Order.COMPARATOR_SORT_ORDER))
    }
}
