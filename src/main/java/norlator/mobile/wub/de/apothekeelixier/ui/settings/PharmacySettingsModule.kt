package norlator.mobile.wub.de.apothekeelixier.ui.settings

import android.app.Application
import androidx.lifecycle.ViewModel
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperations
import norlator.mobile.wub.de.apothekeelixier.modules.cooperations.CustomerCooperationsInfo
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.ChangePharmacyViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.camera.MapBoundsCamera
import javax.inject.Singleton

/**
 * App-wide parts of the pharmacy choice, emergency pharmacies, services, settings and app lock: their services
 * and view models. Goes into the AppComponent.
 */
@Module
abstract class PharmacySettingsModule {

    @Binds
    @IntoMap
    @ViewModelKey(ChangePharmacyViewModel::class)
    abstract fun changePharmacyViewModel(viewModel: ChangePharmacyViewModel): ViewModel

    companion object {

        @Provides
        @Singleton
        fun customerCooperations(application: Application): CustomerCooperations =
            CustomerCooperations(Moshi.Builder().build().adapter(CustomerCooperationsInfo::class.java), application.assets)

        @Provides
        fun mapBoundsCamera(application: Application): MapBoundsCamera = MapBoundsCamera(application)
    }
}
