/*
 * Binds the view model factory and adds the start and main view models to the map the factory
 * creates them from.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityComponent
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.start.viewmodel.StartViewModel

/** The view models the factory creates; an activity's module may add its own. */
@Module
abstract class ViewModelModule {

    @Binds
    abstract fun viewModelFactory(factory: ActivityComponent): ViewModelProvider.Factory

    /**
     * Each key must be unique across the component, or Dagger rejects the duplicate.
     */
    @Binds
    @IntoMap
    @ViewModelKey(StartViewModel::class)
    abstract fun startViewModel(viewModel: StartViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(MainViewModel::class)
    abstract fun mainViewModel(viewModel: MainViewModel): ViewModel
}
