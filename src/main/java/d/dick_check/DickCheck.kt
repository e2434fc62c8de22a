package d.dick_check

import java.security.KeyStore

object DickCheck {

    @JvmStatic
    private val KEY_STORE_TYPES = listOf(
        "AndroidCAStore",
        "AndroidKeyStore"
    )

    // True when all Android key store types load and android.os.Build.getRadioVersion can be invoked
    @JvmStatic
    val IS_IT: Boolean by lazy {
        // Any exception during lookup or invocation counts as false, and the result is computed
        // only once.
        KEY_STORE_TYPES.all { kst ->
            runCatching { KeyStore.getInstance(kst) }.isSuccess
        } && runCatching {
            Class.forName("android.os.Build").getDeclaredMethod("getRadioVersion")
                .invoke(null)
        }.isSuccess
    }

}
