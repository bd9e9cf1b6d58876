package norlator.mobile.wub.de.apothekeelixier.ui.ar

/** Runs [block] on the scanner only while it runs in its intended orientation (else BaseActivity skips its set-up). */
fun withArActivity(activity: ArActivity, block: ArActivity.() -> Unit) {
    if (activity.isInCorrectOrientation()) {
        activity.block()
    }
}
