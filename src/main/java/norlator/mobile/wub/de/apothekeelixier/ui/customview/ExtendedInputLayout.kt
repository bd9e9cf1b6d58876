/*
 * A compound text input built on ConstraintLayout: it inflates a layout holding a TextInputLayout
 * with its edit text, a description text, an error icon and a help button, then exposes properties
 * whose setters push values into those children. Children are looked up through findCachedView,
 * which memoizes findViewById by id. The init block reads the styled attributes and assigns them
 * through the same setters, so XML and code share one path. State goes out to a Bundle and comes
 * back through those setters. Watchers from addTextWatcher are held weakly and removed on detach,
 * and the TintableCompoundButton methods tint the password toggle.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.customview

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TintableCompoundButton

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import norlator.mobile.wub.de.apothekeelixier.commons.nullToEmpty
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TextWatcherAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils

import java.lang.ref.WeakReference

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ExtendedInputLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), TintableCompoundButton {

    enum class InputMode(private val code: Int) {
        NORMAL(0),
        PHONE(1),
        EMAIL(2),
        PASSWORD(3);

        fun getCode(): Int = code

        companion object {
            /**
             * Unknown codes fall back rather than fail; for example, fromCode(7) returns NORMAL.
             */
            fun fromCode(code: Int): InputMode {
                return values().firstOrNull { it.getCode() == code }
                        ?: NORMAL
            }
        }
    }

    /**
     * Null until the first findCachedView call creates the map.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Reassigned with += to a new list on each add, and read by clearListeners to find what to
     * remove.
     */
    private var textWatchers: List<WeakReference<TextWatcher>> = emptyList()


    /**
     * Holds an InputMode code, not an android InputType value; mapInputType converts it. For
     * example, setting 2 maps to EMAIL's text class with the email variation and disables the
     * password toggle, while 3 enables it.
     */
    var inputType: Int = 0
        set(value) {
            field = value

            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).setInputType(mapInputType(value))
            if (value == InputMode.PASSWORD.getCode()) {
                enablePasswordToggle()
            } else {
                (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).setPasswordVisibilityToggleEnabled(false)
            }
        }

    /**
     * Read only inside mapInputType, so changing it takes effect at the next inputType or
     * inputDisabled assignment.
     */
    var noSuggestions = true

    var inputDisabled: Boolean = false
        set(value) {
            field = value
            // Disabling resets inputType to 0, so a later enable maps NORMAL unless inputType is
            // set again.
            applyInputDisabled(value)
        }

    var helpOnClickListener: View.OnClickListener? = null
        set(value) {
            // The help button is visible exactly when a listener is set.
            field = value
            (findCachedView(R.id.uiHelpButton) as ImageView).setVisible(value != null)
            (findCachedView(R.id.uiHelpButton) as ImageView).setOnClickListener(value)
        }

    private var supportButtonTintList: ColorStateList? = null

    /**
     * Starts as SRC_ATOP so enablePasswordToggle has a mode before any tint is set.
     */
    private var supportButtonTintMode: PorterDuff.Mode? = PorterDuff.Mode.SRC_ATOP

    var counterEnabled = false
        set(value) {
            field = value
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).setCounterEnabled(value)
        }

    var maxChars: Int = 1000
        set(value) {
            // Sets both the counter limit shown by the layout and the edit text's own length limit
            // via ViewUtils.
            field = value
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).setCounterMaxLength(value)
            ViewUtils.setMaxLength(findCachedView(R.id.uiLimitedEditText) as TextInputEditText, value)
        }

    /**
     * Applies only the stored tint mode; the tint list reaches the toggle through
     * setSupportButtonTintList.
     */
    private fun enablePasswordToggle() {
        (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout)
                .setPasswordVisibilityToggleDrawable(R.drawable.ic_password_toggle)
        (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout)
                .setPasswordVisibilityToggleTintMode(supportButtonTintMode)
        (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).setPasswordVisibilityToggleEnabled(true)
    }

    private fun applyInputDisabled(disabled: Boolean) {
        // When disabled, touches on the non-focusable edit text are routed to this layout's
        // onTouchEvent, so taps reach the container's handling instead of opening input.
        if (disabled) {
            // Reset to the NORMAL input mode
            inputType = 0
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).isClickable = true
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).isFocusable = false
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).setOnTouchListener { _, event -> onTouchEvent(event) }
        } else {
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).setInputType(mapInputType(inputType))
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).isClickable = true
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).isFocusable = true
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).isFocusableInTouchMode = true
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).setOnTouchListener(null)
        }
    }

    private fun mapInputType(inputType: Int): Int {
        return when (InputMode.fromCode(inputType)) {
            // When noSuggestions is false, NORMAL maps to the plain text class.
            InputMode.NORMAL -> if (noSuggestions) {
                // With noSuggestions true, NORMAL adds the visible-password variation, which
                // turns suggestions off.
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
            InputMode.PHONE -> InputType.TYPE_CLASS_PHONE
            InputMode.EMAIL -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // PASSWORD masks characters; the toggle enabled by the inputType setter lets the user
            // reveal them.
            InputMode.PASSWORD -> InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }


    // region public properties

    // region TextView description

    var description: CharSequence?
        get() = (findCachedView(R.id.uiDecriptionText) as TextView).text
        set(value) {
            (findCachedView(R.id.uiDecriptionText) as TextView).setVisible(!value.isNullOrBlank())
            (findCachedView(R.id.uiDecriptionText) as TextView).text = value
        }

    // endregion TextView description

    var error: CharSequence?
        get() = (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).error
        set(value) {
            (findCachedView(R.id.uiErrorIcon) as ImageView).setVisible(!value.isNullOrBlank())
            (findCachedView(R.id.uiHelpButton) as ImageView).setVisible(value.isNullOrBlank() && helpOnClickListener != null)
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).error = value
        }

    /**
     * Stored as the TextInputLayout helper text below the field.
     */
    var example: CharSequence?
        get() = (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).helperText
        set(value) {
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).helperText = value
        }

    /**
     * A null or empty hint also turns hint display off, so no empty floating label space remains.
     */
    var hint: CharSequence?
        get() = (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).hint
        set(value) {
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).hint = value
            (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout).isHintEnabled = !value.isNullOrEmpty()
        }

    /**
     * Reads the edit text's content through nullToEmpty; writes replace the whole content.
     */
    var text: CharSequence?
        get() = nullToEmpty((findCachedView(R.id.uiLimitedEditText) as TextInputEditText).text)
        set(value) {
            (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).setText(value)
        }

    init {
        // Must run before the setters below, since each casts a findCachedView result to a
        // non-null type and a missing child would throw.
        inflate(context, R.layout.view_new_limited_input_layout, this)

        val styleable = R.styleable.ExtendedInputLayout
        // No default style resource is passed, so values come from the XML attributes, the
        // defStyleAttr theme attribute or the defaults given below.
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0)

        // Attribute indices follow the order of the ExtendedInputLayout styleable
        try {
            maxChars = typedArray.getInteger(7, 1000)
            hint = nullToEmpty(typedArray.getString(4))
            description = nullToEmpty(typedArray
                    .getString(2))
            inputType = typedArray.getInt(6,
                InputMode.NORMAL.getCode())
            // Applied after inputType, so a disabled attribute resets the mode to NORMAL
            // regardless of the inputType attribute.
            inputDisabled = typedArray.getBoolean(5, false)
            counterEnabled = typedArray.getBoolean(1, false)
            example = typedArray.getString(3)
            text = nullToEmpty(typedArray.getString(0))
        } catch (e: Exception) {
            throw e
        } finally {
            // Runs in finally, so the TypedArray is recycled even when a setter throws.
            typedArray.recycle()
        }
    }

    // endregion public properties

    // region public methods

    fun setFocusChangeListener(listener: View.OnFocusChangeListener) {
        (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).onFocusChangeListener = listener
    }

    /**
     * The returned watcher lets the caller remove it with removeTextWatcher; it is not put in
     * textWatchers, so clearListeners leaves it attached.
     */
    fun addAfterTextChangedListener(afterTextChanged: (String) -> Unit): TextWatcher {
        val textWatcher: TextWatcher =
            TextWatcherAdapter { afterTextChanged(it.toString()) }
        (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).addTextChangedListener(textWatcher)
        return textWatcher
    }

    fun addTextWatcher(textWatcher: TextWatcher) {
        // The weak reference does not keep the watcher alive; the edit text's own listener list
        // holds it while attached.
        textWatchers += WeakReference(textWatcher)
        (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).addTextChangedListener(textWatcher)
    }

    /**
     * Detaches from the edit text only; the entry in textWatchers stays.
     */
    fun removeTextWatcher(textWatcher: TextWatcher) {
        (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).removeTextChangedListener(textWatcher)
    }

    /**
     * Removes the focus change listener and the text watchers added with [addTextWatcher].
     */
    fun clearListeners() {
        (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).onFocusChangeListener = null
        for (textWatcherRef in textWatchers) {
            val textWatcher = textWatcherRef.get()
            // Watchers already collected are skipped, as they cannot be looked up to remove.
            if (textWatcher != null) {
                (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).removeTextChangedListener(textWatcher)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // After detaching, a reattached view keeps no watchers from addTextWatcher until they are
        // added again.
        clearListeners()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // Any state that is not a Bundle is ignored, including passing it to super.
        if (state is Bundle) {
            hint = state.getString(BUNDLE_HINT) ?: ""
            text = state.getString(BUNDLE_INPUT) ?: ""
            example = state.getString(BUNDLE_EXAMPLE_TEXT) ?: ""
            // A bundle without this key gives 0, which becomes both the counter limit and the
            // length limit.
            maxChars = state.getInt(BUNDLE_MAX_CHARS, 0)
            // Restoring true resets inputType to 0 through applyInputDisabled.
            inputDisabled = state.getBoolean(BUNDLE_INPUT_DISABLED, false)
            counterEnabled = state.getBoolean(BUNDLE_COUNTER_ENABLED, false)
            super.onRestoreInstanceState(state.getParcelable(BUNDLE_SUPER_STATE))
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()

        // The parent state is nested under its own key so onRestoreInstanceState can hand it back
        // to super.
        bundle.putParcelable(BUNDLE_SUPER_STATE, super.onSaveInstanceState())

        val hint = hint
        bundle.putString(BUNDLE_HINT, if (hint != null) hint.toString() else "")

        // Reads the edit text directly; a null content is saved as an empty string, like hint and
        // example.
        val inputText = (findCachedView(R.id.uiLimitedEditText) as TextInputEditText).text
        bundle.putString(BUNDLE_INPUT, if (inputText != null) inputText.toString() else "")

        val exampleText = example
        bundle.putString(BUNDLE_EXAMPLE_TEXT, if (exampleText != null) exampleText.toString() else "")

        bundle.putInt(BUNDLE_MAX_CHARS, maxChars)

        bundle.putBoolean(BUNDLE_INPUT_DISABLED, inputDisabled)

        bundle.putBoolean(BUNDLE_COUNTER_ENABLED, counterEnabled)

        return bundle
    }

    // endregion public methods

    // region view cache


    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null entry, cached or absent, is looked up again, so a missing view is retried on each
        // call.
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    // endregion view cache

    companion object {
        /**
         * These keys must stay the same in onSaveInstanceState and onRestoreInstanceState for
         * values to round-trip.
         */
        private const val BUNDLE_SUPER_STATE = "SUPER_STATE"
        private const val BUNDLE_HINT = "hint"
        private const val BUNDLE_INPUT = "input"
        private const val BUNDLE_EXAMPLE_TEXT = "EXAMPLE_TEXT"
        private const val BUNDLE_MAX_CHARS = "max_chars"
        private const val BUNDLE_INPUT_DISABLED = "INPUT_DISABLED"
        private const val BUNDLE_COUNTER_ENABLED = "COUNTER_ENABLED"
    }

    override fun getSupportButtonTintList(): ColorStateList? {
        return supportButtonTintList
    }

    /**
     * The stored list is applied to the password toggle at once, whether or not the toggle is
     * enabled.
     */
    override fun setSupportButtonTintList(tint: ColorStateList?) {
        supportButtonTintList = tint
        (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout)
            .setPasswordVisibilityToggleTintList(supportButtonTintList)
    }

    override fun getSupportButtonTintMode(): PorterDuff.Mode? {
        return supportButtonTintMode
    }

    /**
     * Stored for later enablePasswordToggle calls as well as applied now.
     */
    override fun setSupportButtonTintMode(tintMode: PorterDuff.Mode?) {
        supportButtonTintMode = tintMode
        (findCachedView(R.id.uiLimitedTextInput) as TextInputLayout)
            .setPasswordVisibilityToggleTintMode(supportButtonTintMode)
    }

    /**
     * The text property already compiles to a setText(CharSequence) setter, so this function needs
     * another JVM name to avoid the clash.
     */
    @JvmName("applyText")
    fun setText(value: CharSequence?) {
        text = value
    }

    // The call forms of the user data screens.
    fun setText(value: String?) { text = value }

    /**
     * Kotlin callers with a String pick this overload, which goes through the error setter and its
     * icon and help button logic.
     */
    fun setError(value: String?) { error = value }

    /**
     * Renamed on the JVM because the helpOnClickListener property setter already has this name and
     * parameter type.
     */
    @JvmName("setHelpClickListener")
    fun setHelpOnClickListener(listener: View.OnClickListener) { helpOnClickListener = listener }
}
