package norlator.mobile.wub.de.apothekeelixier.ui.recyclerview

/** Java-style access to the adapter builder. */
object RecyclerAdapterHelper {

    /** Adds the rows of [binding] to [builder]. */
    @JvmStatic
    fun <T> register(
        builder: TypedViewHolderAdapter.Builder<T>,
        binding: AbstractItemBinding<out T>
    ): TypedViewHolderAdapter.Builder<T> = builder.addBinding(binding)
}
