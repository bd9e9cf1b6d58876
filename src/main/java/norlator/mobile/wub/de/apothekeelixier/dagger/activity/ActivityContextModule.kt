package norlator.mobile.wub.de.apothekeelixier.dagger.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import dagger.Module
import dagger.Provides

/**
 * The activity as Context and FragmentActivity, as ActivityModule provides them; stands in for it while ActivityModule
 * waits for ArticleLanguageCodes (commons-lang3). Drop it when ActivityModule joins the activities' modules.
 */
@Module
object ActivityContextModule {

    @Provides
    fun asContext(activity: AppCompatActivity): Context = activity

    @Provides
    fun asFragmentActivity(activity: AppCompatActivity): FragmentActivity = activity
}
