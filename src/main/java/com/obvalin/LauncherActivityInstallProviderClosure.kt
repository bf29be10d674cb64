/*
 * Supplies a ProviderInstaller listener whose success and failure callbacks both do nothing.
 */
package com.obvalin

import android.content.Intent

import com.google.android.gms.security.ProviderInstaller

class LauncherActivityInstallProviderClosure : ProviderInstaller.ProviderInstallListener {
    override fun onProviderInstalled() {}
    override fun onProviderInstallFailed(errorCode: Int, intent: Intent?) {

    }
}
