package ir.miretec.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: launches the app as a device does, lets the page finish loading, then posts the page's
 * plugin calls read from the file named by -Dcalls (one bridge message a line) and prints each answer.
 * Not one of the tests: run it with `mvn -q test -Dtest=StartApp -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out // the device's log, where AdTrace's stand-in writes what it is handed
        val app = LaunchedApp()
        app.finishLoading()
        println("MainActivity started; page loaded")
        for (message in File(System.getProperty("calls")).readLines().filter { it.isNotBlank() }) {
            println("> $message")
            app.post(message).forEach { println("< $it") }
        }
    }
}
