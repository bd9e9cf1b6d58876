package norlator.mobile.wub.de.apothekeelixier.domain.start.state

import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.SplashScreen

/** Where the start screen goes next: a splash, a dialog or the first real screen. */
sealed class StartState {

    object Initial : StartState()

    data class SplashReady(val splashScreen: SplashScreen?) : StartState()

    object PharmacySearchRequired : StartState()

    object AvoMigrationRequired : StartState()

    object UpgradeRequired : StartState()

    object MainReady : StartState()

    object OnboardingRequired : StartState()

    object ChangePharmacyRequired : StartState()

    data class Failure(val error: Throwable) : StartState()
}
