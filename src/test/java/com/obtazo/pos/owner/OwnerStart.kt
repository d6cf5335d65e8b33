/*
 * Runs the real app under Robolectric against a live server and saves its first screen as an
 * image. The server URL comes from the owner.baseUrl system property and is written to the session
 * vault before launch, so the activity starts already pointed at it.
 */
package com.obtazo.pos.owner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (scripts/start.sh): OwnerMainActivity under Robolectric, the phone's stand-in, pointed
 * at the server in -Downer.baseUrl; its screen is written to target/owner-start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class OwnerStart {
    @Test
    fun start() {
        // With no -Downer.baseUrl, the default local address is used.
        val baseUrl = System.getProperty("owner.baseUrl") ?: "http://127.0.0.1:8787"
        OwnerSessionVault(ApplicationProvider.getApplicationContext()).saveBaseUrl(baseUrl)
        ActivityScenario.launch(OwnerMainActivity::class.java).use { scenario ->
            repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap is sized from the decor view as laid out for the 411x891 dp
                // qualifier.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The quality value of 100 has no effect on PNG, which is lossless. The target
                // directory must already exist.
                File("target/owner-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
