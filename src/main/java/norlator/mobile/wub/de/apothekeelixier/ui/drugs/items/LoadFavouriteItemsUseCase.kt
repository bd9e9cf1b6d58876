package norlator.mobile.wub.de.apothekeelixier.ui.drugs.items

import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugListItem
import norlator.mobile.wub.de.apothekeelixier.modules.drug.persistence.ItemStore
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.list.DrugListLoader

/** The items of "my list" with their drug details and reminders, in list order. */
class LoadFavouriteItemsUseCase(private val itemStore: ItemStore, private val drugListLoader: DrugListLoader) {

    fun execute(): Single<List<DrugListItem>> =
        Single.fromCallable { itemStore.getFavouriteItems().map { itemStore.loadDrugDetails(it) }.sortedBy { it.order } }
            .flatMap { drugListLoader.loadDrugListItems(it) }
}
