package com.dalrolix.app.platform

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** Starts an implicit intent from the application context; false when nothing can handle it. */
private fun startSystemActivity(intent: Intent): Boolean = try {
    AndroidApp.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (_: ActivityNotFoundException) {
    false
}

/** Открывает ссылку в браузере. */
fun openUrl(url: String) {
    startSystemActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** Системное окно «Поделиться» с текстом. */
fun shareText(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    startSystemActivity(Intent.createChooser(send, null))
}

/** Открывает звонилку с набранным номером (без звонка, разрешение CALL_PHONE не нужно). */
fun openPhoneDialer(phone: String) {
    startSystemActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)))
}
