/*
 * Builds the drug search result adapter with one binding that renders Drug items in li_drug_search
 * and passes the fragment to it; being a function type, it serves as the fragment's lazy
 * initializer.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Drug
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrugAdapterProvider(private val fragment: DrugSearchFragment) : (() -> TypedViewHolderAdapter<Drug>) {

    override fun invoke(): TypedViewHolderAdapter<Drug> {
        return TypedViewHolderAdapter.Builder<Drug>()
                .addBinding(DrugItemBinding(R.layout.li_drug_search, Drug::class.java, fragment))
                .build()
    }
}
