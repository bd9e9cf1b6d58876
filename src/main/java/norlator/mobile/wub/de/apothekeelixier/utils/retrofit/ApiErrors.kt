package norlator.mobile.wub.de.apothekeelixier.utils.retrofit

import retrofit2.HttpException
import java.io.IOException
import java.net.HttpURLConnection

/** What went wrong in a call to the app's server. */
enum class ApiStatusCode {
    NOT_FOUND,
    NO_CONNECTION,
    SERVER_ERROR,
    UNKNOWN
}

/** Maps a failed call to its [ApiStatusCode]. */
object ApiErrorMapper {
    @JvmStatic
    fun map(error: Throwable): ApiStatusCode = when {
        isNotFoundError(error) -> ApiStatusCode.NOT_FOUND
        error is HttpException -> ApiStatusCode.SERVER_ERROR
        error is IOException -> ApiStatusCode.NO_CONNECTION
        else -> ApiStatusCode.UNKNOWN
    }
}

/** The server could not be reached. */
open class ConnectionException(cause: Throwable? = null) : IOException(cause)

/** The device is offline. */
class NoInternetException(cause: Throwable? = null) : ConnectionException(cause)

/** The server answered 404: what was asked for does not exist. */
fun isNotFoundError(error: Throwable): Boolean =
    error is HttpException && error.code() == HttpURLConnection.HTTP_NOT_FOUND

