package norlator.mobile.wub.de.apothekeelixier.ui.recyclerview

import android.view.ViewGroup
import androidx.annotation.LayoutRes

/** Makes the rows for the items of [modelClass] (and its subclasses) in a [TypedViewHolderAdapter]. */
abstract class AbstractItemBinding<T>(val modelClass: Class<T>) {

    abstract fun createViewHolder(parent: ViewGroup): ItemViewHolder<*>

    fun handles(item: Any?): Boolean = modelClass.isInstance(item)
}

/** A binding whose rows use one layout. */
abstract class ViewHolderFactory<T>(@LayoutRes layoutId: Int, type: Class<T>) : AbstractItemBinding<T>(type)

/** A binding for [TypedViewHolderAdapter]. */
abstract class TypedViewHolderFactory<T>(type: Class<T>) : AbstractItemBinding<T>(type)
