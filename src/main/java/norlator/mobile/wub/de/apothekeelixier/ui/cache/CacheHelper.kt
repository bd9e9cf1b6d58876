package norlator.mobile.wub.de.apothekeelixier.ui.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.util.LruCache
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * The app's memory cache of decoded images, an eighth of the memory the app may use. Attached to
 * an activity, it is emptied when that activity is finished for good (not on rotation).
 */
class CacheHelper private constructor() {

    val memoryCache: LruCache<String, Bitmap> =
        object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }

    fun attach(fragmentManager: FragmentManager) {
        if (fragmentManager.findFragmentByTag(RetainFragment.TAG) == null) {
            fragmentManager.beginTransaction().add(RetainFragment(), RetainFragment.TAG).commitAllowingStateLoss()
        }
    }

    /** Lives as long as the activity, across configuration changes. */
    class RetainFragment : Fragment() {
        @Suppress("DEPRECATION")
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            retainInstance = true
        }

        override fun onDestroy() {
            super.onDestroy()
            instance?.memoryCache?.evictAll()
        }

        companion object {
            const val TAG = "CacheHelper.RetainFragment"
        }
    }

    companion object {
        private var instance: CacheHelper? = null

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): CacheHelper = instance ?: CacheHelper().also { instance = it }
    }
}
