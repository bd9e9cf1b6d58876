package norlator.mobile.wub.de.apothekeelixier.ui.drugs

import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.Module
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.NoteCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.NoteCreateViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.create.PhotoCreateViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoOptionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.VoiceInputDialog
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.search.VoiceInputViewModel

/** The injectors of the "my medicines" screens and dialogs, and their view models. */
@Module
abstract class DrugsScreensModule {

    @ContributesAndroidInjector
    abstract fun pictureSelectDialog(): PictureSelectDialog

    @ContributesAndroidInjector
    abstract fun voiceInputDialog(): VoiceInputDialog

    @ContributesAndroidInjector
    abstract fun photoOptionDialog(): PhotoOptionDialog

    @ContributesAndroidInjector
    abstract fun noteCreateFragment(): NoteCreateFragment

    @ContributesAndroidInjector
    abstract fun photoCreateFragment(): PhotoCreateFragment

    @ContributesAndroidInjector
    abstract fun ratingDialog(): ErrorDialogs

    @Binds
    @IntoMap
    @ViewModelKey(NoteCreateViewModel::class)
    abstract fun noteCreateViewModel(viewModel: NoteCreateViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PhotoCreateViewModel::class)
    abstract fun photoCreateViewModel(viewModel: PhotoCreateViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(VoiceInputViewModel::class)
    abstract fun voiceInputViewModel(viewModel: VoiceInputViewModel): ViewModel
}
