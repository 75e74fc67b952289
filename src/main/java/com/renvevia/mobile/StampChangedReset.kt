package com.renvevia.mobile

// No-op listener installed when the stamp listener is released.
object StampChangedReset : (String) -> Unit {
    /**
     * The stamp is ignored, so calls after release have no effect.
     */
    override fun invoke(it: String) { }
}
