package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

/** An action that does nothing: the default of a dialog's button. */
object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
