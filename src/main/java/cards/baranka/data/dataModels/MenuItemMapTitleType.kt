/*
 * Wraps a single map from string keys to AppPage values in one object.
 */
package cards.baranka.data.dataModels

import cards.baranka.data.local.AppPage

data class MenuItemMapTitleType(val menuItemMap: Map<String, AppPage>)
