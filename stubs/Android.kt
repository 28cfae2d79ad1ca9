// Stand-in for Android as the app's host, on Robolectric: the launcher starts the manifest's
// MAIN/LAUNCHER activity, and the user grants each permission that it asks for.
package stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evberel.ota.MainActivity
import org.robolectric.Shadows.shadowOf

object Android {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    fun launch(grant: Boolean = true): ActivityScenario<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = app.packageManager.resolveActivity(intent, 0)!!.activityInfo
        val scenario = ActivityScenario.launch<MainActivity>(intent.setClassName(activity.packageName, activity.name))
        if (grant) scenario.onActivity(::grant)
        return scenario
    }

    /** The user answers "Allow" to the permission request that the activity made, as the system's dialog does. */
    fun grant(activity: MainActivity) {
        // Grants every permission named in the pending request and reports all of them as granted,
        // whereas the system dialog lets the user deny; with no request pending it returns without
        // doing anything.
        val request = shadowOf(activity).nextStartedActivityForResult?.intent ?: return
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { PackageManager.PERMISSION_GRANTED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Every text on the screen, dialogs included. */
    fun screen(compose: ComposeTestRule): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    /** Runs the main looper in real time until the condition holds, as the BLE library waits with timers. */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
