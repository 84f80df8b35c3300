/*
 * An exception that carries a message for display and an optional underlying cause.
 */
package app.brividor.companion.voice.cloud

class CloudLlmException(val userMessage: String, cause: Throwable? = null) : Exception(userMessage, cause)
