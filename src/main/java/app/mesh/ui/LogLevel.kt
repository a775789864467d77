package app.mesh.ui

/** Event log levels, one filter chip each. */
enum class LogLevel { LOG, INFO, WARN, ERROR }
