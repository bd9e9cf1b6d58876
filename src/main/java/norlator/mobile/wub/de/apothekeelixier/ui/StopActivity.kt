/*
 * Clears the app's current task. start() launches this activity with NEW_TASK and CLEAR_TASK,
 * which removes every other activity in that task, and onStart then finishes it at once.
 */
package norlator.mobile.wub.de.apothekeelixier.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseActivity
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class StopActivity : BaseActivity() {
    companion object {
        fun start(context: Activity) {
            val intent = Intent(context, StopActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stop)
    }

    override fun onStart() {
        super.onStart()

        // Finishing in onStart means the layout set in onCreate is attached only briefly before
        // the activity closes.
        finish()
    }

}
