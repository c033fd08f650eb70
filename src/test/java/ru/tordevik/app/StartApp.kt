package ru.tordevik.app

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

/**
 * The start command (`mvn -B test -Dtest=StartApp`, README): the app as Android starts it —
 * TordevikApp, then the launcher intent to MainActivity — with the backend stand-in serving. Prints
 * the texts on the first screen and writes it to target/screen.png. `-Dconsent=1` records consent
 * first, so the board shows instead of the consent screen. Not a test: surefire's default names
 * leave it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = BackendStandIn.startForApp().use { backend ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        println("backend stand-in: ${backend.url}")
        if (System.getProperty("consent") != null) LegalConsent.accept(app)
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.waitForIdle()
        val roots = compose.onAllNodes(isRoot())
        roots.fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { printTexts(it) }
        val png = File("target/screen.png")
        png.outputStream().use { roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${png.absolutePath}")
    }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[$it]") }
        node.children.forEach { printTexts(it) }
    }
}
