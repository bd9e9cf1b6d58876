package launcher

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start command: starts the server stand-in on this machine, then the app on Robolectric's device
 * ([DeviceSession]) with the steps given as arguments.
 */
object StartCommand {

    @JvmStatic
    fun main(args: Array<String>) {
        if (args.isNotEmpty()) System.setProperty("steps", args.joinToString(";"))
        val result = JUnitCore.runClasses(DeviceSession::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
