/*
 * Defines the bottom bar's four tabs, each with an icon and a title in three languages. The title
 * is picked for the current AppLanguage through tr. The companion splits the tabs into a left pair
 * and a right pair.
 */
package com.dalrolix.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.dalrolix.app.data.model.AppLanguage
import com.dalrolix.app.ui.theme.tr

enum class ScreenTab(
    val titleRu: String,
    val titleEn: String,
    val titleZh: String,
    val icon: ImageVector
) {
    ORDERS("Заказы", "Orders", "订单", Icons.AutoMirrored.Outlined.Assignment),
    CALLS_AND_CLIENTS("Контакты", "Contacts", "联系人", Icons.Outlined.People),
    PROFILE("Профиль", "Profile", "我的", Icons.Outlined.AccountCircle),
    SETTINGS("Настройки", "Settings", "设置", Icons.Outlined.Settings);

    /**
     * The titles go to tr in Russian, English, Chinese order, the same order as the constructor.
     */
    fun title(lang: AppLanguage) = lang.tr(titleRu, titleEn, titleZh)

    companion object {
        // Together, leftTabs and rightTabs list every entry exactly once.
        val leftTabs = listOf(ORDERS, CALLS_AND_CLIENTS)
        val rightTabs = listOf(PROFILE, SETTINGS)
    }
}
