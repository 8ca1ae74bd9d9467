package com.dalrolix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import com.dalrolix.app.platform.PlatformFeatures
import com.dalrolix.app.stubs.DeviceProviders
import com.dalrolix.app.stubs.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The app's start command, not a test (plain `mvn test` doesn't run it; README names the command).
 * Robolectric is the app's Android host here: this starts the server stand-in and points the app's
 * server setting at it, installs the device stand-ins, launches MainActivity, prints the text on
 * screen during the splash and after it, and writes what the screen shows to target/screen.png
 * where Robolectric's native graphics run (see [LauncherRunner]); elsewhere it says it skipped it.
 */
@RunWith(AppLauncher.LauncherRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("Server stand-in: " + StubServer.startForApp())
        DeviceProviders.install()
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.mainClock.advanceTimeByFrame()
            printScreen("splash")
            compose.mainClock.advanceTimeBy(PlatformFeatures.splashDurationMs + 1_000)
            compose.mainClock.autoAdvance = true
            compose.waitForIdle()
            printScreen("after the splash")
            val graphics = ConfigurationRegistry.get(GraphicsMode.Mode::class.java)
            if (graphics != GraphicsMode.Mode.NATIVE) {
                val arch = System.getProperty("os.arch")
                println("Screenshot skipped: Robolectric's native graphics aren't on (graphics mode $graphics, os.arch $arch)")
                return
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: " + file.absolutePath)
            }
        }
    }

    /**
     * Runs the launcher in Robolectric's native graphics, which the screenshot needs, where
     * nativeruntime-dist-compat holds a native library for this machine (Linux x86_64, not Arm);
     * elsewhere in the default graphics. A `-Drobolectric.graphicsMode=...` given to Maven wins.
     */
    class LauncherRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            init {
                val arch = System.getProperty("os.arch").replace("amd64", "x86_64")
                val library = "native/linux/$arch/librobolectric-nativeruntime.so"
                val shipped = LauncherRunner::class.java.classLoader.getResource(library) != null
                if (System.getProperty("robolectric.graphicsMode") == null && shipped) {
                    System.setProperty("robolectric.graphicsMode", GraphicsMode.Mode.NATIVE.name)
                }
            }
        }
    }

    private fun printScreen(title: String) {
        println("=== Screen ($title) ===")
        val roots = compose.onAllNodes(isRoot())
        for (i in 0 until roots.fetchSemanticsNodes().size) println(roots[i].printToString(Int.MAX_VALUE))
    }
}
