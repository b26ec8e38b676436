package app.quareza.android

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity from the manifest's launcher intent under Robolectric, lets its
 * main looper run and saves a picture of its window to target/start.png. Run by the README's
 * start command only (its name is outside the test command's pattern).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).onActivity { activity ->
            idle()
            val picture = activity.window.decorView.picture()
            val file = File("target/start.png").absoluteFile
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture of the window: $file")
        }
    }
}
