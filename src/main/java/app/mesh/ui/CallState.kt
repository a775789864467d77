package app.mesh.ui

/** The state of a voice or video call screen. */
enum class CallState { IDLE, RINGING_OUT, RINGING_IN, ACTIVE }
