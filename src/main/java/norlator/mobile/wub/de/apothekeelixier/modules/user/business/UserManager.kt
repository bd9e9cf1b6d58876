/*
 * Stores the single User in its own preferences file, one key per field. getUser and saveUser wrap
 * the reads and the edit in a Single and a Completable, so nothing happens until subscription, on
 * whatever scheduler the caller picks. Missing values read back as null, the insurance type as
 * LEGAL and freeOfCharge as false, so a user that was never saved equals User().
 */
package norlator.mobile.wub.de.apothekeelixier.modules.user.business

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Completable
import io.reactivex.Single
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User
import javax.inject.Inject
import javax.inject.Singleton

/** The user's contact and insurance data, kept in the preferences. */
@Singleton
class UserManager @Inject constructor(application: Application) {

    private val preferences: SharedPreferences =
        application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getUser(): Single<User> = Single.fromCallable {
        // The insurance type is stored by enum name: a stored "PRIVATE" gives PRIVATE, while a
        // missing or unknown name gives LEGAL.
        User(
            name = preferences.getString(KEY_NAME, null),
            phone = preferences.getString(KEY_PHONE, null),
            email = preferences.getString(KEY_EMAIL, null),
            insuranceNumber = preferences.getString(KEY_INSURANCE_NUMBER, null),
            insuranceName = preferences.getString(KEY_INSURANCE_NAME, null),
            insuranceType = preferences.getString(KEY_INSURANCE_TYPE, null)
                ?.let { name -> InsuranceType.values().firstOrNull { it.name == name } }
                ?: InsuranceType.LEGAL,
            freeOfCharge = preferences.getBoolean(KEY_FREE_OF_CHARGE, false)
        )
    }

    fun saveUser(user: User): Completable = Completable.fromAction {
        // apply writes to disk asynchronously, so the Completable can complete before the file is
        // written. putString with null removes that key, so a later getUser reads null again.
        preferences.edit()
            .putString(KEY_NAME, user.name)
            .putString(KEY_PHONE, user.phone)
            .putString(KEY_EMAIL, user.email)
            .putString(KEY_INSURANCE_NUMBER, user.insuranceNumber)
            .putString(KEY_INSURANCE_NAME, user.insuranceName)
            .putString(KEY_INSURANCE_TYPE, user.insuranceType.name)
            .putBoolean(KEY_FREE_OF_CHARGE, user.freeOfCharge)
            .apply()
    }

    companion object {
        /**
         * This file name is not in DataBackuper's kept set, so backups carry it, a restore
         * replaces it and a reset clears it.
         */
        private const val PREFERENCES_NAME = "user"
        private const val KEY_NAME = "name"
        private const val KEY_PHONE = "phone"
        private const val KEY_EMAIL = "email"
        private const val KEY_INSURANCE_NUMBER = "insurance_number"
        private const val KEY_INSURANCE_NAME = "insurance_name"
        private const val KEY_INSURANCE_TYPE = "insurance_type"
        private const val KEY_FREE_OF_CHARGE = "free_of_charge"
    }
}
