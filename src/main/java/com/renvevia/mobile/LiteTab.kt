package com.renvevia.mobile

/** Which of the two tabs is showing. */
internal enum class LiteTab { Chat, Tvs }
