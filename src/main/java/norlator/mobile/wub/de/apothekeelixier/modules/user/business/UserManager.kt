package norlator.mobile.wub.de.apothekeelixier.modules.user.business

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User
import javax.inject.Inject

/** The user's contact data, kept in the preferences. */
class UserManager @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getUser(): Single<User> = Single.fromCallable {
        User(
            name = preferences.getString(KEY_NAME, null),
            phone = preferences.getString(KEY_PHONE, null)
        )
    }

    fun saveUser(user: User): Completable = Completable.fromAction {
        preferences.edit()
            .putString(KEY_NAME, user.name)
            .putString(KEY_PHONE, user.phone)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "user"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
    }
}
