package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.DrugDetails
import javax.inject.Inject

/** One ingredient line of the leaflet metadata: its name and amount, e.g. "Ibuprofen 400 mg". */
class IngredientMapper @Inject constructor() : (DrugDetails.Ingredient) -> String {

    override fun invoke(ingredient: DrugDetails.Ingredient): String =
        listOfNotNull(ingredient.name, ingredient.amount).filter { it.isNotBlank() }.joinToString(" ")
}
