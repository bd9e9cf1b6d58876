package norlator.mobile.wub.de.apothekeelixier.ui.base

import dagger.android.support.DaggerAppCompatActivity

/** Base of the magazine reader's plain activities: injected, nothing more. */
abstract class NorlatorBaseActivity : DaggerAppCompatActivity()
