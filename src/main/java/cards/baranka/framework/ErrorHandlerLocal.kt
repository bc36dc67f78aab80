/*
 * Holds a ResourceManager and declares no members of its own.
 */
package cards.baranka.framework

class ErrorHandlerLocal(private val resourceManager: ResourceManager)
