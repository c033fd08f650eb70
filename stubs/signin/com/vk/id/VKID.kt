// Stand-in for the VK ID SDK (com.vk.id:vkid 2.x), which no registry here serves: only the members that
// ui/AccountUi.kt calls. There is no VK login screen: authorize() answers at once with an access token of
// the form "vk:<account>", which the backend stand-in (stubs/backend) accepts at POST /v1/auth/oauth/vk,
// so that sign-in runs through the app's own Account/AuthStore code.
package com.vk.id

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams

class VKID private constructor() {

    /** Signs in the stand-in's VK account; [params] scopes are accepted and not used. */
    @Suppress("UNUSED_PARAMETER")
    fun authorize(lifecycleOwner: LifecycleOwner, callback: VKIDAuthCallback, params: VKIDAuthParams) {
        callback.onAuth(AccessToken("vk:$ACCOUNT"))
    }

    companion object {
        /** The VK account the stand-in signs in as. */
        const val ACCOUNT = "vk-stand-in"

        @Volatile private var sdk: VKID? = null

        fun init(context: Context) {
            sdk = VKID()
        }

        /** As in the SDK, usable only after [init]. */
        val instance: VKID get() = checkNotNull(sdk) { "VKID.init was not called" }
    }
}

/** The token handed to [com.vk.id.auth.VKIDAuthCallback.onAuth]. */
class AccessToken(val token: String)

/** Why authorization failed; the user closing the screen is [Canceled]. */
sealed class VKIDAuthFail(val description: String) {
    class Canceled(description: String) : VKIDAuthFail(description)
}
