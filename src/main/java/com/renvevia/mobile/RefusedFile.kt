/*
 * Defines a checked-style exception carrying only a message and no cause.
 */
package com.renvevia.mobile

class RefusedFile(message: String) : Exception(message)
