package norlator.mobile.wub.de.apothekeelixier.ui.emergency

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.emergency.EmergencyPharmacy

/** What the emergency pharmacy search shows: loading, its result, or why there is none. */
abstract class EmergencyPharmacyState {

    object LoadingState : EmergencyPharmacyState()

    class LoadedState(pharmacies: List<EmergencyPharmacy>) : EmergencyState.Loaded(pharmacies)

    /** No position could be had for a search near the user. */
    object EmptyState : EmergencyPharmacyState()

    object PermissionRequiredState : EmergencyPharmacyState()

    object LocationServicesDisabledState : EmergencyPharmacyState()

    class ErrorState(val error: Throwable) : EmergencyPharmacyState()
}

/** The states of the search that the list and the map draw. */
abstract class EmergencyState : EmergencyPharmacyState() {

    open class Loaded(val pharmacies: List<EmergencyPharmacy>) : EmergencyState()
}
