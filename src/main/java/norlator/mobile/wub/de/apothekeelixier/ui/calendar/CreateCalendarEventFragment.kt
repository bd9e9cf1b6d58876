/*
 * Offers to add a delivery reminder to the calendar for one cart. The cart id comes from the
 * fragment arguments and is handed to CalendarViewModel once the view exists. The view model
 * publishes an intent, pharmacy name and date, which fill the description text and arm the add
 * button. Any dialog result other than Dismissed shows an error dialog, and dismissing this
 * fragment restarts the preorder navigation.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.calendar

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.domain.dialog.result.DialogResult
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.commons.ErrorDialog
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import org.sufficientlysecure.htmltextview.HtmlTextView
import org.threeten.bp.format.DateTimeFormatter
import java.util.Date

class CreateCalendarEventFragment : BaseFragment2(R.layout.fragment_create_calendar_event) {

    companion object {
        private const val cartIdKey = "CreateCalendarEventFragment::cartId"
        /**
         * Two-digit day and month and a four-digit year, joined by dashes.
         */
        private val dateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
        fun newInstance(cartId: Long): CreateCalendarEventFragment {
            // Passes the id under cartIdKey, the same key the cartId property reads back.
            return CreateCalendarEventFragment().withArguments(cartIdKey to cartId)
        }
    }

    @Inject
    lateinit var preorderNavigation: PreorderNavigation

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    private lateinit var viewModel: CalendarViewModel


    private var cartId: Long by argument(cartIdKey)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val calendarToolbar = requireView().findViewById<Toolbar>(R.id.uiCreateCalendarToolbar)
        calendarToolbar.setNavigationOnClickListener {
            close()
        }
        val vm = ViewModelProviders.of(this, viewModelFactory).get(CalendarViewModel::class.java)

        // Destructures the event into intent, pharmacy name and date. Observing with the view
        // lifecycle stops updates once the view is destroyed.
        vm.calendarEvent.observe(viewLifecycleOwner!!, Observer { (intent,name,date) ->
            bindEventView(intent, name, date)
        })
        // Every result except Dismissed counts as a failure and gets the generic error dialog.
        vm.dialogResult.observe(viewLifecycleOwner!!, Observer { res ->
            if (res !is DialogResult.Dismissed) {
                ErrorDialog(requireContext()).showError()
            }
        })
        viewModel = vm
        viewModel.setCartId(cartId)
        themer.styleButton(requireView().findViewById<AppCompatTextView>(R.id.uiCreateCalendarButton))
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        AppLog.i(this, "tap: " + preorderNavigation::class.java.name)
        // Runs on each dismissal, however it was triggered, and sends the preorder flow back to
        // its start.
        preorderNavigation.restart()
    }

    private fun buildDeliveryMessage(date: Date, pharmacyName: String) : String {
        // Converts the Date to a local day in the device's time zone before formatting, so the day
        // shown is not the UTC day.
        val dateStr = Instant.ofEpochMilli(date.time).
            atZone(ZoneId.systemDefault()).
            toLocalDate().format(dateFormatter)
        return resources.getString(R.string.delivery_progress_done, dateStr, pharmacyName)
    }

    private fun bindEventView(intent: Intent, pharmacyName: String, date: Date) {
        val descriptionView = requireView().findViewById<HtmlTextView>(R.id.uiCreateCalendarEventDescription)
        descriptionView.setText(buildDeliveryMessage(date, pharmacyName))

        val addButton = requireView().findViewById<AppCompatTextView>(R.id.uiCreateCalendarButton)
        // The listener is rebound for each event, so it always launches the latest intent, after
        // closing this screen.
        addButton.setOnClickListener {
            close();
            startActivity(intent)
        }
    }
}
