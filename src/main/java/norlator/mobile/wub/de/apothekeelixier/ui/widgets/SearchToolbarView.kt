/*
 * A toolbar search widget that switches between a search icon and a text input with a cancel icon.
 * Expanding shows the input, focuses it and opens the keyboard. Collapsing hides the keyboard and
 * clears the text. Every text change is pushed into a PublishProcessor that textUpdates exposes as
 * an Observable, and typing non-empty text expands the view.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import io.reactivex.processors.PublishProcessor
import kotlin.jvm.JvmOverloads
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class SearchToolbarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var expanded = false
    /**
     * A PublishProcessor keeps no history, so subscribers get only the changes made after they
     * subscribe.
     */
    private val textUpdatesSubject = PublishProcessor.create<CharSequence>()

    private fun setExpanded(expanded: Boolean) {
        // Only a repeated expand is skipped. A repeated collapse runs again, hiding the keyboard
        // and clearing the text each time.
        if (expanded && this.expanded) return
        this.expanded = expanded
        findViewById<EditText>(R.id.inputText)
            .also { inputText ->
                inputText.setVisible(expanded)
                findViewById<ImageView>(R.id.iconCancel).also {
                    it.setVisible(expanded)
                }
                findViewById<ImageView>(R.id.iconSearch).also {
                    it.setVisible(!expanded)
                }
                if (expanded) {
                    inputText.requestFocus()
                    ViewUtils.showKeyboard(this, inputText)
                } else {
                    ViewUtils.hideKeyboard(this)
                    // Clearing the text fires onTextChanged, so subscribers see an empty query.
                    // Because the text is empty, that does not expand the view again.
                    inputText.setText("")
                }
            }
    }

    fun collapse() {
        setExpanded(false)
    }

    fun expand() {
        setExpanded(true)
    }

    fun textUpdates() = textUpdatesSubject.toObservable()

    init {
        // Inflating with this view as root attaches the layout's children directly to the
        // FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.toolbar_search_view, this)
        findViewById<ImageView>(R.id.iconSearch).apply {
            setOnClickListener {
                expand()
            }
        }
        findViewById<ImageView>(R.id.iconCancel).apply {
            setOnClickListener {
                collapse()
            }
        }

        findViewById<EditText>(R.id.inputText).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The text is emitted before the expand check, so empty text, such as after
                    // clearing, still reaches subscribers.
                    textUpdatesSubject.onNext(s)
                    if (!TextUtils.isEmpty(s.toString())) {
                        // Every keystroke calls expand, but setExpanded returns early once the
                        // view is expanded, so focus and the keyboard are requested only once.
                        expand()
                    }
                }
            })
        }
    }
}
