package rxe.privacy_policy

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import app.activities.DialogWhenLargeActivity
import d.fad7.ActivityWithFragments
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The drawer's privacy-policy item shows the bundled page; its e-mail link writes to the policy's address. */
@RunWith(RobolectricTestRunner::class)
class PrivacyPolicyFragmentTest {
    @Test
    fun shows_the_bundled_policy_and_its_mail_link_leaves_for_an_email_app() {
        val main = Robolectric.buildActivity(ActivityWithFragments::class.java,
            ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication()).build()).setup().get()

        // as the main screen's drawer item opens it
        PrivacyPolicyFragment.DATA.set(TraOnPrivacyPolicy)
        ActivityWithFragments.IntentBuilder(main, DialogWhenLargeActivity::class.java)
            .setHomeAsUp<ActivityWithFragments.IntentBuilder>()
            .setFragment<ActivityWithFragments.IntentBuilder>(PrivacyPolicyFragment::class.java)
            .setTitle<ActivityWithFragments.IntentBuilder>(d.about.R.string.about__text__privacy_policy)
            .start()
        val started = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(DialogWhenLargeActivity::class.java, started).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val web = activity.findViewById<WebView>(rxe.privacy_policy_with_ui.R.id.rxe__privacy_policy_with_ui__web)
        val load = shadowOf(web).lastLoadData
        assertEquals("text/html", load.mimeType)
        val html = String(Base64.decode(load.data, Base64.DEFAULT), Charsets.UTF_8)
        assertTrue(html, html.contains("placeholder of this app's privacy policy, published by Example Studio"))
        assertTrue(html, html.contains("mailto:contact@studio.example"))

        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "mailto:contact@studio.example")
        val email = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertEquals("message/rfc822", email.type)
        assertArrayEquals(arrayOf("contact@studio.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL))
    }
}
