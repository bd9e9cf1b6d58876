/*
 * Shows one cart's contents on phones. The cart id arrives as an intent extra, and on creation the
 * injected preorder navigation puts the cart fragment into this activity's layout, while the
 * toolbar gets a back arrow and theme tint. The options menu is built and refreshed by the
 * injected preorder menu. The toolbar's home button and the system back press both run the same
 * back handling and transition.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder.PreorderMenu
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.commons.extra
import javax.inject.Inject
import kotlinx.android.synthetic.main.activity_cart_contents.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CartContentsActivity : BaseActivity(R.layout.activity_cart_contents) {

    /**
     * Read from the "cartIdToLoad" extra, the same key createIntent writes, so the two strings
     * must stay identical.
     */
    private val cartId: Long by extra("cartIdToLoad")

    private fun setupNavigationIcon(toolbar: Toolbar) {
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp)
    }

    /**
     * The transition is applied after super has handled the back press, so leaving through the
     * system back or the toolbar arrow looks the same.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        FragmentHelper.applyTransition(this, true)
    }

    @Inject
    lateinit var preorderMenu: PreorderMenu
    @Inject
    lateinit var preorderNavigation : PreorderNavigation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FragmentHelper.applyTransition(this, true)
        // preorderNavigation must already be injected at this point, because reading an unset
        // lateinit property throws.
        preorderNavigation.openCart(cartId)

        setSupportActionBar(uiCartContentsToolbar)
        setupNavigationIcon(uiCartContentsToolbar)

       themer.tintToolbars(uiCartContentsToolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        preorderMenu.inflate(menu, menuInflater)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow is routed through onBackPressed so it gets the same transition
        // as a system back press.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Runs before each display of the menu. Item state from preorderMenu is applied first and
     * tinting afterwards, so the tint also covers items changed there.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        preorderMenu.onPrepareMenu(menu)
        themer.tintMenus(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    companion object {
        /**
         * start the [CartContentsActivity] with given cart id
         * @param context a context
         * @param cartId id of cart to show
         */
        fun start(context: Context, cartId: Long) {
            context.startActivity(createIntent(context, cartId))
        }

        /**
         * CLEAR_TOP together with SINGLE_TOP means that if this activity is already in the task,
         * activities above it are finished and the existing instance receives the intent instead
         * of a new instance being created.
         */
        private fun createIntent(context: Context, cartId: Long): Intent {
            return Intent(context, CartContentsActivity::class.java)
                    .putExtra("cartIdToLoad", cartId)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
    }
}
