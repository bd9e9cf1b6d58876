package norlator.mobile.wub.de.apothekeelixier.utils

/** Padding of numbers kept as text. */
object PaddingUtils {

    /** [value] right-aligned in [pad], e.g. "1234567" in "00000000" gives "01234567"; longer values stay as they are. */
    @JvmStatic
    fun padLeft(value: String?, pad: String): String {
        val text = value ?: ""
        return if (text.length >= pad.length) text else pad.substring(text.length) + text
    }
}
