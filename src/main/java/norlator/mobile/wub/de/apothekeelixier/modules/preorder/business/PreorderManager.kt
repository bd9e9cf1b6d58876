package norlator.mobile.wub.de.apothekeelixier.modules.preorder.business

import com.j256.ormlite.dao.Dao
import com.j256.ormlite.dao.DaoManager
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import java.util.Date

/**
 * The user's carts and their orders in the database.
 */
class PreorderManager(private val cartDao: Dao<Cart, Long>, private val orderDao: Dao<Order, Long>) {

    /** An order creates its item's row, not the rows of the item's drug and its details: they are stored here. */
    private val drugDao: Dao<Drug, String> = DaoManager.createDao(orderDao.connectionSource, Drug::class.java)
    private val drugDetailsDao: Dao<DrugDetails, String> = DaoManager.createDao(orderDao.connectionSource, DrugDetails::class.java)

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
        order.orderItem?.drug?.let { drug -> drugDao.createOrUpdate(drug).also { drugDetailsDao.createOrUpdate(drug.details) } }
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

    /** A new, empty open cart. */
    fun createCart(): Single<Cart> = Single.fromCallable {
        Cart(isOpen = true, date = Date(), dateModified = Date()).also { cartDao.create(it) }
    }

    /** Deletes the cart with its orders. */
    fun deleteCart(cartId: Long): Completable = Completable.fromAction {
        orderDao.deleteBuilder().apply { where().eq(Order.COLUMN_CART, cartId) }.delete()
        cartDao.deleteById(cartId)
    }

    /** A new open cart holding copies of the orders of the given cart. */
    fun copyCart(cartId: Long): Single<Cart> =
        cartById(cartId).flatMap { previous ->
            createCart().flatMap { cart ->
                Completable.concat(previous.orderList.orEmpty().map { order ->
                    createOrUpdateOrder(cart, order.copy(id = null))
                }).andThen(cartById(cart.id!!))
            }
        }

    /** Changes an order of the cart. */
    fun updateOrder(cartId: Long, orderId: Long, change: (Order) -> Unit): Completable =
        cartById(cartId).flatMapCompletable { cart ->
            val order = cart.orderList.orEmpty().first { it.id == orderId }
            change(order)
            createOrUpdateOrder(cart, order)
        }

    /** Sets the branch where the cart is picked up. */
    fun setBranch(cartId: Long, branchId: String): Completable =
        cartById(cartId).flatMapCompletable { cart ->
            Completable.fromAction {
                cart.branchId = branchId
                cart.dateModified = Date()
                cartDao.update(cart)
            }
        }

    /** Marks the cart as sent, to be picked up at [orderDue]. */
    fun closeCart(cartId: Long, orderDue: Date): Completable =
        cartById(cartId).flatMapCompletable { cart ->
            Completable.fromAction {
                cart.isOpen = false
                cart.dateSent = Date()
                cart.orderDue = orderDue
                cartDao.update(cart)
            }
        }

    /** Removes an order from the cart. */
    fun removeOrder(cartId: Long, orderId: Long): Completable =
        cartById(cartId).flatMapCompletable { cart ->
            Completable.fromAction {
                orderDao.deleteById(orderId)
                cart.dateModified = Date()
                cartDao.update(cart)
            }
        }

    private fun currentCart(): Cart? =
        cartDao.queryBuilder()
            .orderBy(Cart.COLUMN_DATE, false)
            .where().eq(Cart.COLUMN_IS_OPEN, true)
            .queryForFirst()

    private fun withOrders(cart: Cart): Cart = cart.apply {
        orderList = orderDao.queryForEq(Order.COLUMN_CART, cart)
            .onEach { order -> order.orderItem?.drug?.let { drug -> drugDetailsDao.queryForId(drug.pzn)?.let { drug.details = it } } }
            .sortedWith(Comparator(Order.COMPARATOR_SORT_ORDER))
    }
}
