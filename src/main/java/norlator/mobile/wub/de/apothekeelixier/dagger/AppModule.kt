/*
 * Exposes the App bound by the component factory as Application and as the source of DeviceType.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger

import android.app.Application
import dagger.Binds
import dagger.Module
import dagger.Provides
import norlator.mobile.wub.de.apothekeelixier.App
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType

/** App-wide bindings: the application and the kind of device. */
@Module
abstract class AppModule {

    @Binds
    abstract fun application(app: App): Application

    companion object {

        /**
         * Unscoped, so app.deviceType is read anew for each injection.
         */
        @Provides
        fun deviceType(app: App): DeviceType = app.deviceType
    }
}
