package ru.tordevik.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Am I online? Reads the system's own answer about the *default* network, so it is only as fresh as the phone's
 * last word.
 */
object Network {
    fun online(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true // can't tell → optimistic
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false           // no active network
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
