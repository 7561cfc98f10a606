@file:JvmName("ValralioConfigurationKt")

package com.Valralio.valralio.Config

import android.app.Activity
import android.content.Context

fun Context.isValidGlideContext(): Boolean {
    return if (this is Activity) {
        !this.isDestroyed && !this.isFinishing
    } else {
        true
    }
}
