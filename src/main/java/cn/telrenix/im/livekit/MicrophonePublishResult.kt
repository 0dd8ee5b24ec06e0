/*
 * Three outcomes that a microphone publish attempt reports; the peer repair branches on them.
 */
package cn.telrenix.im.livekit

enum class MicrophonePublishResult { PUBLISHED, FAILED, SUPERSEDED }
