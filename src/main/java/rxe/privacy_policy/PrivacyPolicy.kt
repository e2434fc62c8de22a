/*
 * Supplies a policy's name, email and resource path; the default loader reads that UTF-8 resource,
 * fills both placeholders, or returns null when it is missing.
 */
package rxe.privacy_policy

interface PrivacyPolicy {
    fun load_and_format_html(): String? {
        PrivacyPolicy::class.java.getResourceAsStream(res_path())?.use {
            return it.buffered().readBytes().toString(Charsets.UTF_8)
                .replace("{{{name}}}", name())
                .replace("{{{email}}}", email())
        }

        return null
    }

    fun name(): String
    fun email(): String

    fun res_path(): String
}
