/*
 * Four outcomes that a peer audio recovery attempt can end with.
 */
package cn.telrenix.im.livekit

enum class PeerAudioRecoveryResult { AUDIO_READY, SUPERSEDED, ROOM_REPLACED, FAILED }
