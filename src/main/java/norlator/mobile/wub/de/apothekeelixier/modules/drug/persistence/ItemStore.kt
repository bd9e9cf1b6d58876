/*
 * Wraps four ORMLite DAOs so Items can be read and written together with their Drug, DrugDetails
 * and Photo rows, and turns every SQLException into a PersistenceException. Each read goes through
 * ensureOrder or ensureOrders, so an Item without an order is returned with its _id as the order.
 * saveItem writes the Item row first and then either the drug with its details or the photo,
 * depending on itemType. The lookups by id and by pzn do not call loadDrugDetails, so callers that
 * need the details call it on the result.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence

import com.j256.ormlite.dao.Dao
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.persistence.PersistenceException
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import java.sql.SQLException

class ItemStore(private val itemDao: Dao<Item, Long>, private val drugDao: Dao<Drug, String>,
        private val drugDetailsDao: Dao<DrugDetails, String>, private val photoDao: Dao<Photo, Long>) {

	/**
	 * Deletes all [Item]s from the data base.

	 * @return true if all [Item]s were deleted.
	 */
	@Throws(PersistenceException::class)
	fun deleteAllItems(): Boolean {
		try {

			// Every row is loaded into memory and that same list is deleted, so the two counts can
			// be compared; an empty table gives 0 == 0 and returns true.
			val allItemsList = itemDao.queryForAll()
			val itemsToDeleteCount = allItemsList.size
			val deletedItemsCount = itemDao.delete(allItemsList)

			AppLog.d(null, "deleteAllItems done (itemsToDelete=" +
					" $itemsToDeleteCount, deletedItemsCount= $deletedItemsCount)")

			// For example, 5 rows queried and 4 deleted returns false.
			return deletedItemsCount == itemsToDeleteCount
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}
	}

	/**
	 * @throws PersistenceException
	 */
	@Throws(PersistenceException::class)
	fun findEqualItem(data: Item): Item? {
		try {
			// The lookup needs the injected Dao to be an ItemDao; any other Dao returns null,
			// which looks the same as finding no match.
			val itemDao = itemDao as? ItemDao

			return if (itemDao != null)
				itemDao.equalItem(data)
			else
				null
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}
	}


	/**
	 * @throws PersistenceException
	 */
	@Throws(PersistenceException::class)
	fun getFavouriteItems(): List<Item> {
		try {
			return ensureOrders(itemDao.queryBuilder().where().eq("is_favourite", true).query())
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}

	}

	/**
	 * @throws PersistenceException
	 */
	@Throws(PersistenceException::class)
	fun getItemById(id: Long): Item? {
		try {
			return ensureOrder(itemDao.queryForId(id))
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}
	}

	/**
	 * @throws PersistenceException
	 */
	@Throws(PersistenceException::class)
	fun getItemByPzn(pzn: String): Item? {
		try {
			// A Drug built from the pzn alone serves as the value for the "drug" column;
			// queryForFirst gives the first match or null.
			val item = itemDao.queryBuilder().where().eq("drug", Drug(pzn))
					.queryForFirst()
			return ensureOrder(item)
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}

	}

	/**
	 * Retrieves (separately) missing details of the [Drug] within the [Item] (e.g. ingredients) from the data base.
	 */
	@Throws(PersistenceException::class)
	fun loadDrugDetails(item: Item): Item {
		try {
			// Details are looked up only for DRUG items that have a drug; if there is no details
			// row, drug.details keeps its current value, and the same Item instance is returned.
			if (Item.ItemType.DRUG === item.itemType) {
				val drug = item.drug

				if (drug != null) {
					val drugDetails = drugDetailsDao.queryForId(drug.pzn)

					if (drugDetails != null) {
						drug.details = drugDetails
					}
				}
			}
		} catch (e: SQLException) {
			throw PersistenceException(e)
		}

		return item
	}

	/**
	 * @throws PersistenceException
	 */
	@Throws(PersistenceException::class)
	fun saveItem(updateItem: Item): Item {
		try {
			itemDao.createOrUpdate(updateItem)

			if (Item.ItemType.DRUG === updateItem.itemType) {
				drugDao.createOrUpdate(updateItem.drug)

				// A null details object is not written, so any stored details row stays as it is.
				if (updateItem.drug?.details != null)
					drugDetailsDao.createOrUpdate(updateItem.drug!!.details)

			} else if (Item.ItemType.PHOTO === updateItem.itemType)
				photoDao.createOrUpdate(updateItem.photo)

		} catch (e: SQLException) {
			throw PersistenceException(e)
		}

		return updateItem
	}

	/**
	 * Ensures an order ([Item.order]) of [Item]s.
	 */
	private fun ensureOrders(items: List<Item>): List<Item> {
		// Works on the list in place and returns the same list; for example, an item with _id 7
		// and order null gets order 7, and an item whose order is already set keeps it.
		for (item in items) {
			// Assign an order based on the id.
			if (item.order == null) {
				item.order = item._id
			}
		}

		return items
	}

	/**
	 * Ensures an order ([Item.order]) of an [Item].
	 */
	private fun ensureOrder(item: Item?): Item? {
		// A null item is passed straight through, so a miss in the lookups still returns null.
		if (item != null) {
			// Assign an order based on the _id.
			if (item.order == null) {
				item.order = item._id
			}
		}

		return item
	}

}
