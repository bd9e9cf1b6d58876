package norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain

import com.google.gson.annotations.SerializedName

/** The features a pharmacy has switched on for its app, and its splash screen. */
data class PharmacyAppConfig(
    val mydrugs: MyDrugs,
    val emergencyPharmacySearch: Feature,
    val interactionCheck: Feature,
    val leaflet: Feature,
    val serviceCatalogItems: Feature,
    val shop: Shop,
    val specialOffers: Feature,
    val library: Feature,
    val news: Feature,
    val printMagazines: PrintMagazines,
    val knowledge: Knowledge?,
    val norlator: Feature?,
    val phone: Feature?,
    val callback: Feature,
    val email: Feature,
    val homepage: Feature,
    val chat: Chat?,
    val tracking: Feature,
    val userInteractionBlockage: Feature,
    val splashScreen: SplashScreen?
) {

    val isPharmacyServicesNavDrawerEnabled: Boolean get() = serviceCatalogItems.enabled

    val isShopNavDrawerEnabled: Boolean get() = shop.enabled

    val isOffersNavDrawerEnabled: Boolean get() = specialOffers.enabled

    val isLibraryNavDrawerEnabled: Boolean get() = library.enabled

    /** [whenUnset] is the answer for a configuration that does not mention the magazine. */
    fun isNorlatorNavDrawerEnabled(whenUnset: Boolean) = norlator?.enabled ?: whenUnset

    /** [whenUnset] is the answer for a configuration that does not mention the phone entry. */
    fun isPhoneNavDrawerEnabled(whenUnset: Boolean) = phone?.enabled ?: whenUnset

    data class Feature(val enabled: Boolean)

    data class MyDrugs(
        val enabled: Boolean,
        @SerializedName("reminderEnabled") val isReminderEnabled: Boolean
    )

    data class Shop(val enabled: Boolean, val url: String?)

    data class PrintMagazines(val previewEnabled: Boolean)

    data class Chat(val url: String?)

    /** The sections of the knowledge library the pharmacy offers. */
    data class Knowledge(
        val advice: Boolean,
        val healingPlants: Boolean,
        val laboFindings: Boolean,
        val glossary: Boolean
    )
}

fun PharmacyAppConfig.isAdviceEnabled() = knowledge?.advice == true

fun PharmacyAppConfig.isHealingPlantsEnabled() = knowledge?.healingPlants == true

fun PharmacyAppConfig.isLaboFindingsEnabled() = knowledge?.laboFindings == true

fun PharmacyAppConfig.isGlossaryEnabled() = knowledge?.glossary == true
