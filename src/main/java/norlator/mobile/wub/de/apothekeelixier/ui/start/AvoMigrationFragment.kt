/*
 * Runs a migration through MigrateAvoUseCase in a non-cancelable dialog with no title and reports
 * the outcome to a listener. The migration is subscribed in onStart and disposed in onStop, so it
 * starts again from the beginning each time the fragment becomes visible. setResultListener has to
 * be called before the dialog starts, because the result callbacks use the lateinit listener.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.StringRes
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.start.usecase.MigrateAvoUseCase
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.net.UnknownHostException
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AvoMigrationFragment : BaseDialogFragment() {

    @Inject
    lateinit var migrateAvoUseCase: MigrateAvoUseCase

    private lateinit var resultListener: AvoMigrationFragmentListener

    /**
     * Starts out already disposed, so onStop and startMigration can call dispose before any
     * subscription exists.
     */
    private var disposable: Disposable = Disposables.disposed()

    //region Fragment life-cycle
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside touches cannot dismiss the dialog while the migration runs.
        setCancelable(false)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_avo_migration, container, false)
    }

    override fun onStart() {
        super.onStart()
        startMigration()
    }

    override fun onStop() {
        disposable.dispose()
        super.onStop()
    }

    //endregion

    //region UI manipulation

    private fun startMigration() {
        // Drops any earlier subscription, so only one migration runs at a time.
        disposable.dispose()

        disposable = migrateAvoUseCase.start()
            .applySchedulers()
            .subscribe(
                { resultListener.onAvoMigrationSuccess() },
                { e ->
                    val messageId: Int
                    // An UnknownHostException, raised when a host name cannot be resolved, maps to
                    // the no-network message; every other error maps to the general problem
                    // message.
                    messageId = if (e is UnknownHostException) {
                        R.string.failure_avo_data_migration_message_no_network
                    } else {
                        R.string.failure_avo_data_migration_problem_message
                    }
                    resultListener.onAvoMigrationError(messageId)
                })
    }

    //endregion

    //region Public API

    fun setResultListener(listener: AvoMigrationFragmentListener) {
        this.resultListener = listener
    }

    //endregion

    interface AvoMigrationFragmentListener {
        fun onAvoMigrationSuccess()

        fun onAvoMigrationError(@StringRes messageId: Int)
    }
}
