package com.renvevia.shared

/**
 * A customer's support-access consent. [active] means a grant is in effect; [until] is when a
 * timed grant ends and is absent otherwise; [grantedBy] is who granted it.
 */
data class SupportAccess(val active: Boolean, val until: String? = null, val grantedBy: String? = null)
