/*
 * Declares to Dagger the fragments of the issue reader that receive injection: article pages,
 * articles and the issue drawer. Each @ContributesAndroidInjector method makes Dagger generate a
 * subcomponent and injector for the returned fragment type.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.issue

import dagger.Module
import dagger.android.ContributesAndroidInjector
import norlator.mobile.wub.de.apothekeelixier.ui.article.ArticleFragment
import norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer.IssueDrawerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.norlator.articlepage.ArticlePageFragment

/** Injectors of the issue reader's fragments. */
@Module
abstract class IssueScreensModule {

    @ContributesAndroidInjector
    abstract fun articlePageFragment(): ArticlePageFragment

    @ContributesAndroidInjector
    abstract fun articleFragment(): ArticleFragment

    @ContributesAndroidInjector
    abstract fun issueDrawerFragment(): IssueDrawerFragment
}
