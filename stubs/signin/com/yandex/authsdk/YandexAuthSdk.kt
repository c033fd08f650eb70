// Stand-in for Yandex's authsdk 3.x API (the registry serves only 2.1.0, whose API differs): only the
// members ui/AccountUi.kt calls. There is no Yandex login screen: the contract answers synchronously
// with a token of the form "yandex:<account>", which the backend stand-in (stubs/backend) accepts at
// POST /v1/auth/oauth/yandex, so that sign-in runs through the app's own Account/AuthStore code.
package com.yandex.authsdk

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class YandexAuthOptions(val context: Context)

class YandexAuthLoginOptions

class YandexAuthToken(val value: String, val expiresIn: Long)

sealed class YandexAuthResult {
    class Success(val token: YandexAuthToken) : YandexAuthResult()
    class Failure(val exception: Exception) : YandexAuthResult()
    object Cancelled : YandexAuthResult()
}

class YandexAuthSdk private constructor(val options: YandexAuthOptions) {

    /** Launching it returns the stand-in account's token without starting any activity. */
    val contract: ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult> =
        object : ActivityResultContract<YandexAuthLoginOptions, YandexAuthResult>() {
            override fun createIntent(context: Context, input: YandexAuthLoginOptions) = Intent()

            override fun getSynchronousResult(context: Context, input: YandexAuthLoginOptions) =
                SynchronousResult<YandexAuthResult>(
                    YandexAuthResult.Success(YandexAuthToken("yandex:$ACCOUNT", 365L * 24 * 3600)),
                )

            override fun parseResult(resultCode: Int, intent: Intent?): YandexAuthResult =
                YandexAuthResult.Cancelled
        }

    companion object {
        /** The Yandex account the stand-in signs in as. */
        const val ACCOUNT = "yandex-stand-in"

        fun create(options: YandexAuthOptions): YandexAuthSdk = YandexAuthSdk(options)
    }
}
