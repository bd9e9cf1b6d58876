package norlator.mobile.wub.de.apothekeelixier.ui.recyclerview

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/** A row inflated from [layoutRes] into [parent], showing one item. */
abstract class ItemViewHolder<T>(@LayoutRes layoutRes: Int, parent: ViewGroup?) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent!!.context).inflate(layoutRes, parent, false)) {

    abstract fun bind(dataItem: T)
}
