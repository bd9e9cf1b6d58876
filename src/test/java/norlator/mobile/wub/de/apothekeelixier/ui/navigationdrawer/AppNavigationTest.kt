/*
 * Checks AppNavigation's two lookups. Both scan the entries in declaration order and return the
 * first match, or NO_NAVIGATION when none matches. getByNavigationByIntent matches a host string
 * read from the app's resources, and getById matches a string resource id.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.content.Context
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppNavigationTest {

    /**
     * The application context is enough, because the hosts only come from string resources.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun intentLookupFindsTheFirstEntryWithTheHostAndFallsBack() {
        assertEquals(AppNavigation.REMINDERS, AppNavigation.getByNavigationByIntent(context, context.getString(R.string.uri_host_reminders)))
        // shared hosts resolve to the entry declared first
        assertEquals(AppNavigation.EMERGENCY, AppNavigation.getByNavigationByIntent(context, context.getString(R.string.uri_host_emergency)))
        assertEquals(AppNavigation.KNOWLEDGE, AppNavigation.getByNavigationByIntent(context, context.getString(R.string.uri_host_adviser)))
        assertEquals(AppNavigation.NO_NAVIGATION, AppNavigation.getByNavigationByIntent(context, "unknown"))
    }

    @Test
    fun idLookupFindsTheFirstEntryWithTheId() {
        assertEquals(AppNavigation.EMERGENCY, AppNavigation.getById(R.string.new_nav_section_1_item_4))
        // Android never uses 0 as a resource id, so no entry matches and the fallback comes back.
        assertEquals(AppNavigation.NO_NAVIGATION, AppNavigation.getById(0))
    }
}
