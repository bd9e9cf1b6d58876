package norlator.mobile.wub.de.apothekeelixier.commons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Fragment arguments and activity extras as property delegates: a value is read from the bundle
 * under its key, or is the default when the key is absent.
 */
private class BundleArgument<F : Fragment, T>(
    private val key: String,
    private val default: T?
) : ReadWriteProperty<F, T> {

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun getValue(thisRef: F, property: KProperty<*>): T {
        val arguments = thisRef.arguments
        return if (arguments != null && arguments.containsKey(key)) arguments.get(key) as T else default as T
    }

    override fun setValue(thisRef: F, property: KProperty<*>, value: T) {
        val arguments = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
        arguments.putAll(bundleOf(key to value))
    }
}

fun <T> Fragment.argument(key: String, default: T? = null): ReadWriteProperty<Fragment, T> =
    BundleArgument(key, default)

fun <F : Fragment, T> argument(key: String, default: T? = null): ReadWriteProperty<F, T> =
    BundleArgument(key, default)

/** Puts the pairs into the fragment's arguments (added to any already there). */
fun <T : Fragment> T.withArguments(vararg pairs: Pair<String, Any?>): T {
    val arguments = arguments ?: Bundle().also { arguments = it }
    arguments.putAll(bundleOf(*pairs))
    return this
}

/** An intent extra of the activity, or the default when the intent lacks it. */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.extra(key: String, default: T? = null): ReadOnlyProperty<Activity, T> =
    ReadOnlyProperty { thisRef, _ ->
        val extras = thisRef.intent?.extras
        if (extras != null && extras.containsKey(key)) extras.get(key) as T else default as T
    }

fun Intent.withExtras(vararg pairs: Pair<String, Any?>): Intent = putExtras(bundleOf(*pairs))
