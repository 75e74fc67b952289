package com.renvevia.mobile

/** Default content type for scope bar list items: none. */
internal val scopeBarNoContentType: (Any?) -> Nothing? = { null }
