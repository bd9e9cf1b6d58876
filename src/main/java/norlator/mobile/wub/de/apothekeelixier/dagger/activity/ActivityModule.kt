/*
 * Dagger module that exposes the injected AppCompatActivity under its wider types, as Context and
 * FragmentActivity, and supplies its PackageManager. It also creates new RxJava processors and
 * picks a RecyclerView item animator to suit the device type. None of the bindings has a scope
 * annotation, so every injection request gets a new instance.
 */
package norlator.mobile.wub.de.apothekeelixier.dagger.activity

import android.content.Context
import android.content.pm.PackageManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import dagger.Module
import dagger.Provides

import norlator.mobile.wub.de.apothekeelixier.modules.articles.domain.search.ArticleLanguageCodes
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.customview.RecyclerSlideAnimators
import norlator.mobile.wub.de.apothekeelixier.ui.knowledge.model.KnowledgeEntry

import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.PublishProcessor

import mobile.wub.de.SertuernerApothekeEverswinkel.R

@Module
class ActivityModule {

    @Provides
    fun asContext(activity: AppCompatActivity): Context {
        return activity
    }

    @Provides
    fun asFragmentActivity(activity: AppCompatActivity): FragmentActivity {
        return activity
    }

    /**
     * Because this binding is unscoped, two injection sites get separate processors, so events
     * sent to one are not seen through the other.
     */
    @Provides
    fun providePublishProcessor(): PublishProcessor<Boolean> = PublishProcessor.create<Boolean>()

    /**
     * A BehaviorProcessor replays its latest value to each new subscriber, while the
     * PublishProcessor above only passes on values emitted after subscription.
     */
    @Provides
    fun provideBehaviorProcessor(): BehaviorProcessor<ArticleLanguageCodes> = BehaviorProcessor.create<ArticleLanguageCodes>()

    @Provides
    fun providePackageManager(activity: AppCompatActivity): PackageManager {
        return activity.packageManager
    }

    @Provides
    fun provideItemAnimator(activity: AppCompatActivity, deviceType: DeviceType): RecyclerView.ItemAnimator {
        val resources = activity.resources
        // Both integer resources are read from the activity's resources and passed to the animator
        // set in the order in, then out.
        val animators = RecyclerSlideAnimators(
            resources.getInteger(R.integer.recycler_item_slide_in),
            resources.getInteger(R.integer.recycler_item_slide_out)
        )
        // Only DeviceType.TABLET gets the tablet animator; every other device type falls through
        // to the standard one.
        return if (deviceType == DeviceType.TABLET) animators.tabletAnimator() else animators.standardAnimator()
    }

    @Provides
    fun provideKnowledgeBehaviorProcessor(): BehaviorProcessor<KnowledgeEntry> {
        return BehaviorProcessor.create<KnowledgeEntry>()
    }
}
