package norlator.mobile.wub.de.apothekeelixier

import org.junit.rules.ExternalResource
import stub.server.PharmacyServer

/** The server stand-in on the port of the app's setting server_base_url, for the tests of jobs that reach the server. */
class StandInServer : ExternalResource() {

    private var server: PharmacyServer? = null

    override fun before() = start()

    override fun after() = stop()

    /** Starts it again after [stop]. */
    fun start() {
        server = PharmacyServer.start(PharmacyServer.DEFAULT_PORT)
    }

    /** Stops it early, for the jobs that meet a server that is down. */
    fun stop() {
        server?.stop()
        server = null
    }
}
