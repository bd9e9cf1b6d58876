package norlator.mobile.wub.de.apothekeelixier.ui.fragments

/** A fragment that wants the back press first; true when it handled it. */
interface FragmentOnBackPressed {
    fun onBackPressed(): Boolean
}
