package com.renvevia.shared

/** The compatibility policy the server reported: the stamp identifying it,
 *  its severity, the attached notices and optional update details. */
data class ClientPolicy(
    val stamp: String,
    /** Severity of the policy; "required" marks a required update. */
    val severity: String?,
    /** Attached notices. */
    val notices: List<CompatNotice>,
    val latest: String? = null,
    val storeUrl: String? = null,
    val latestCode: Int? = null,
    val downloadUrl: String? = null,
) {
    /** True when the severity is "required". */
    val required: Boolean get() = severity == "required"

    /** The first attached notice, if any. */
    val top: CompatNotice? get() = notices.firstOrNull()
}
