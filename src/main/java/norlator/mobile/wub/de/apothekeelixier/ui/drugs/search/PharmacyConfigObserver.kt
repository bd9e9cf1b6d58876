package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import androidx.lifecycle.Observer
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.FreeTextOption
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyAppConfig

/**
 * The search actions of the search screen: photo, note and pick-from-list as the screen allows them, the list only
 * when the pharmacy's configuration enables my medicines.
 */
class PharmacyConfigObserver(private val viewModel: DrugSearchViewModel,
                             private val fragment: DrugSearchFragment) : Observer<PharmacyAppConfig> {

    override fun onChanged(config: PharmacyAppConfig) {
        viewModel.updateSearchMethods(
            fragment.photoOptionEnabled,
            fragment.freeTextOption != FreeTextOption.Disabled,
            fragment.fromListOptionEnabled && config.mydrugs.enabled)
    }
}
