/*
 * Three outcomes that a video track binding attempt can report.
 */
package cn.telrenix.im.livekit

enum class VideoTrackBindingResult { RENDERED, FAILED, SUPERSEDED }
