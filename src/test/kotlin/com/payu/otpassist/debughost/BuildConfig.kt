// A debug host app's generated BuildConfig, found by PayUOtpAssistConfig.isReleaseBuild for a
// context whose package is com.payu.otpassist.debughost (SeamlessFragmentTest).
package com.payu.otpassist.debughost

object BuildConfig {
    const val BUILD_TYPE = "debug"
}
