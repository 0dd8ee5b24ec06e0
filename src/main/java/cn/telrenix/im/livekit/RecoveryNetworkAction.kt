/*
 * Three choices that a recovery step can make about the network.
 */
package cn.telrenix.im.livekit

enum class RecoveryNetworkAction { WAIT, ATTEMPT, EXPIRED }
