package com.renvevia.mobile

import android.net.Uri

/** A file picked on the phone. */
data class PickedFile(
  val uri: Uri,
  val fileName: String,
  val mime: String,
  val title: String,
)
