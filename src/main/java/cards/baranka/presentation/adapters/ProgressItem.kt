package cards.baranka.presentation.adapters

/**
 * The loading row at the end of a list that is still being loaded.
 */
object ProgressItem
