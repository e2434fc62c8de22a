/*
 * Supplies a fixed name, contact email and bundled HTML path for one policy.
 */
package rxe.privacy_policy

object TraOnPrivacyPolicy: PrivacyPolicy {
    override fun name() = "Example Studio"
    override fun email() = "contact@studio.example"
    override fun res_path() = "/rxe/privacy-policy-of-tra-on/www/privacy-policy.html"
}
