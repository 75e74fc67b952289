package com.renvevia.shared

/** A peer reachable on the LAN. */
data class Peer(val lanIp: String, val port: Int)
