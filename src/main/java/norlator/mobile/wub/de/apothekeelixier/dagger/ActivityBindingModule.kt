package norlator.mobile.wub.de.apothekeelixier.dagger

import dagger.Module

/**
 * One injector per activity (its subcomponent gets ActivityModule, the activity bound as
 * AppCompatActivity, and the injectors of its fragments).
 */
@Module
abstract class ActivityBindingModule
