/*
 * Holds the one Broadcasts shared by the service, profiles and tests.
 */
package com.github.kr328.clash.remote

object Remote {
    val broadcasts = Broadcasts()
}
