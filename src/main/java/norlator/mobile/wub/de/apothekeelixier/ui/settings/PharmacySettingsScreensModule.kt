package norlator.mobile.wub.de.apothekeelixier.ui.settings

import androidx.appcompat.app.AppCompatActivity
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ClusterManagerBuilder
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.CouldNotLoadOnlineDataScreen
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.MarkerOptionsGenerator
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.createMarkerIconFactory

/**
 * The screens, navigators and map helpers of the pharmacy choice, emergency pharmacies, services and settings that
 * each activity builds for itself; beside ActivityModule in every activity.
 */
@Module
object PharmacySettingsScreensModule {

    @Provides
    fun couldNotLoadOnlineDataScreen(activity: AppCompatActivity): CouldNotLoadOnlineDataScreen =
        CouldNotLoadOnlineDataScreen(activity)

    @Provides
    fun clusterManagerBuilder(activity: AppCompatActivity): ClusterManagerBuilder =
        ClusterManagerBuilder(activity, createMarkerIconFactory(activity))

    @Provides
    fun markerOptionsGenerator(activity: AppCompatActivity): MarkerOptionsGenerator =
        MarkerOptionsGenerator(createMarkerIconFactory(activity))
}
