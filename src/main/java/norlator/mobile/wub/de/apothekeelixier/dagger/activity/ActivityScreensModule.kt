package norlator.mobile.wub.de.apothekeelixier.dagger.activity

import androidx.appcompat.app.AppCompatActivity
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.ItemsInflater
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerItemsBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.start.AvoMigrationProblemScreen
import norlator.mobile.wub.de.apothekeelixier.ui.start.PharmacyDownloadErrorScreen
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher

/** The screens, launchers and drawer parts each activity builds for itself; beside ActivityModule in every activity. */
@Module
object ActivityScreensModule {

    @Provides
    fun externalAppLauncher(activity: AppCompatActivity): ExternalAppLauncher = ExternalAppLauncher(activity)

    @Provides
    fun pharmacyDownloadErrorScreen(activity: AppCompatActivity): PharmacyDownloadErrorScreen =
        PharmacyDownloadErrorScreen(activity)

    @Provides
    fun avoMigrationProblemScreen(activity: AppCompatActivity): AvoMigrationProblemScreen =
        AvoMigrationProblemScreen(activity)

    /** The drawer with the library and settings groups. */
    @Provides
    fun itemsInflater(): ItemsInflater = NavigationDrawerItemsBuilder()
}
