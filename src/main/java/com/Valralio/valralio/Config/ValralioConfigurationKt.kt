@file:JvmName("ValralioConfigurationKt")

package com.Valralio.valralio.Config

import android.app.Activity
import android.content.Context

fun isValidGlideContext(context: Context): Boolean {
    return if (context is Activity) {
        !context.isDestroyed && !context.isFinishing
    } else {
        true
    }
}
