package launcher

import org.junit.runner.JUnitCore
import stub.server.PharmacyServer
import kotlin.system.exitProcess

/**
 * The start command: starts the server stand-in on this machine, then the app on Robolectric's device
 * ([DeviceSession]) with the steps given as arguments.
 */
object StartCommand {

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isNotEmpty()) System.setProperty("steps", args.joinToString(";"))
        // the port of the app's setting server_base_url
        val server = PharmacyServer.start(Integer.getInteger(PharmacyServer.PORT_PROPERTY, PharmacyServer.DEFAULT_PORT))
        val result = try {
            JUnitCore.runClasses(DeviceSession::class.java)
        } finally {
            server.stop()
        }
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
