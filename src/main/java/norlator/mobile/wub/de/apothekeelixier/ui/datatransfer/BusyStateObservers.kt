package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import java.util.WeakHashMap

/** Whether the backup password of each view model was valid when last checked. */
private val passwordValidity = WeakHashMap<DataTransferViewModel, Boolean>()

/** The backup may start when the password is valid and no backup or import runs. */
internal class BusyStateObserver(
    private val busyState: MediatorLiveData<Boolean>,
    private val viewModel: DataTransferViewModel
) : Observer<Boolean> {

    override fun onChanged(passwordValid: Boolean?) {
        passwordValidity[viewModel] = passwordValid == true
        busyState.value = passwordValid == true && viewModel.workBeingDone.value != true
    }
}

/** While a backup or import runs the backup may not start; afterwards the password decides again. */
internal class WorkBeingDoneObserver(
    private val busyState: MediatorLiveData<Boolean>,
    private val viewModel: DataTransferViewModel
) : Observer<Boolean> {

    override fun onChanged(working: Boolean?) {
        busyState.value = working != true && passwordValidity[viewModel] == true
    }
}
