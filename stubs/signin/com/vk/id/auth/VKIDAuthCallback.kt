// Stand-in for the VK ID SDK's auth callback, code data and auth params (com.vk.id.auth): only what
// ui/AccountUi.kt uses. See com/vk/id/VKID.kt.
package com.vk.id.auth

import com.vk.id.AccessToken
import com.vk.id.VKIDAuthFail

interface VKIDAuthCallback {
    fun onAuth(accessToken: AccessToken)
    fun onAuthCode(data: AuthCodeData, isCompletion: Boolean)
    fun onFail(fail: VKIDAuthFail)
}

class AuthCodeData(val code: String)

class VKIDAuthParams private constructor(val scopes: Set<String>) {
    class Builder {
        var scopes: Set<String> = emptySet()
        fun build() = VKIDAuthParams(scopes)
    }
}

/** `VKIDAuthParams { scopes = setOf("email") }`, as the SDK writes it. */
fun VKIDAuthParams(init: VKIDAuthParams.Builder.() -> Unit): VKIDAuthParams =
    VKIDAuthParams.Builder().apply(init).build()
