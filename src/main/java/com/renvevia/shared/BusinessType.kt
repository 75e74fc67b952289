package com.renvevia.shared

/** A kind of venue the sign-up offers: its key ([id]) and the label shown for it ([name]). */
data class BusinessType(val id: String, val name: String)
