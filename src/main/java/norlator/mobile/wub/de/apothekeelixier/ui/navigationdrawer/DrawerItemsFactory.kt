/*
 * Fills a MaterialDrawer Kotlin DSL builder from sections of DrawerItemModel and adds a version
 * footer. createItems adds each non-empty section, with dividers between sections, and skips
 * disabled items. It then picks either an expandable item holding secondary sub-items or a primary
 * item, based on item.expandable. Every item takes its identifier from its name string resource,
 * its text color from text_primary, and the sans-serif-light typeface when FontLoader returns one.
 * After each bind, the themer restyles the item's background.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.view.LayoutInflater
import android.widget.TextView
import co.zsmb.materialdrawerkt.builders.DrawerBuilderKt
import co.zsmb.materialdrawerkt.draweritems.badgeable.PrimaryDrawerItemKt
import co.zsmb.materialdrawerkt.draweritems.badgeable.primaryItem
import co.zsmb.materialdrawerkt.draweritems.base.BaseDescribeableDrawerItemKt
import co.zsmb.materialdrawerkt.draweritems.divider
import co.zsmb.materialdrawerkt.draweritems.expandable.ExpandableDrawerItemKt
import co.zsmb.materialdrawerkt.draweritems.expandable.expandableItem
import com.mikepenz.materialdrawer.model.interfaces.OnPostBindViewListener
import com.mikepenz.materialdrawer.model.BaseDescribeableDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.commons.FontLoader
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Styles a plain SecondaryDrawerItem through its fluent with* calls for use as a sub-item; an
 * iconRes of 0 means no icon is set.
 */
private fun SecondaryDrawerItem.applyItemProperties(item: DrawerItemModel) {
    withName(item.nameRes)
    if (item.iconRes != 0) {
        withIcon(item.iconRes)
    }
    // Using the name resource id as the identifier lets click handling match items by their string
    // resource.
    withIdentifier(item.nameRes.toLong())
    withTextColorRes(R.color.text_primary)
    withSelectedTextColorRes(R.color.text_primary)
    withTextColorRes(R.color.text_primary)
    withSelectedTextColorRes(R.color.text_primary)

    // When FontLoader returns null, the item keeps its default typeface.
    FontLoader.loadTypeface("sans-serif-light")?.let {
        withTypeface(it)
    }
}

private fun ExpandableDrawerItemKt.applySecondaryColors(item: DrawerItemModel) {
    applyBaseProperties(item)
    iconColorRes = R.color.text_primary
    selectedIconColorRes = R.color.text_primary
    descriptionTextColorRes = R.color.text_secondary
    arrowColorRes = R.color.text_secondary
    selectedBackgroundAnimated = false
}

/**
 * Shared by primary and expandable DSL items through the generic bound; selectable is copied from
 * the model, and the identifier uses the same name-resource rule as the secondary items.
 */
private fun <T : BaseDescribeableDrawerItem<*, *>> BaseDescribeableDrawerItemKt<T>.applyBaseProperties(item: DrawerItemModel) {
    nameRes = item.nameRes
    identifier = item.nameRes.toLong()
    if (item.iconRes != 0) {
        iconRes = item.iconRes
    }
    selectable = item.selectable

    textColorRes = R.color.text_primary
    selectedTextColorRes = R.color.text_primary
    FontLoader.loadTypeface("sans-serif-light")?.let {
        typeface = it
    }
}

fun PrimaryDrawerItemKt.styleItem(item: DrawerItemModel) {
    applyBaseProperties(item)
    iconColorRes = R.color.text_primary
    selectedIconColorRes = R.color.text_primary
}

private fun DrawerBuilderKt.addExpandableItem(item: DrawerItemModel, themer: ThemeColorApplier) {
    expandableItem {
        applySecondaryColors(item)
        // Only enabled sub-items are added, so a parent whose sub-items are all disabled still
        // appears, with no children.
        item.subItems.filter { it.enabled }.forEach { subItem ->
            val secondaryItem = PaddedSecondaryItem().apply {
                applyItemProperties(subItem)
            }
            // Runs after each bind, so the background is applied again whenever the view is
            // rebound.
            secondaryItem.withPostOnBindViewListener(OnPostBindViewListener { _, view ->
                themer.applyNavigationItemBackground(view)
            })
            // Adds the prebuilt secondary item as a child of the enclosing expandable item.
            attachItem(secondaryItem)
        }
    }
}

private fun DrawerBuilderKt.addBadgedItem(item: DrawerItemModel, themer: ThemeColorApplier) {
    primaryItem {
        styleItem(item)
    }.withPostOnBindViewListener(OnPostBindViewListener { _, view ->
        themer.applyNavigationItemBackground(view)
    })
}

private fun DrawerBuilderKt.addItem(themer: ThemeColorApplier, item: DrawerItemModel) {
    if (item.expandable) addExpandableItem(item, themer) else addBadgedItem(item, themer)
}

private fun DrawerBuilderKt.addSections(sections: List<List<DrawerItemModel>>, themer: ThemeColorApplier) {
    // Empty sections are dropped before indexing, so sections [A], [], [B] give A, a divider, then
    // B, with no leading or doubled divider.
    val activeSections = sections.filter { it.isNotEmpty() }
    for ((index, section) in activeSections.withIndex()) {
        // sections after the first one are separated by a divider
        if (index != 0) divider()
        section.filter { it.enabled }.forEach { addItem(themer, it) }
    }
}

private fun DrawerBuilderKt.addVersionFooter() {
    val view = LayoutInflater.from(activity).inflate(R.layout.drawer_version_footer, null)
    val version = view.findViewById<TextView>(R.id.uiVersionName)
    // Formats this package's versionName into the drawer_footer_text string.
    version.text = activity.getString(R.string.drawer_footer_text, activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
    footerView = view
}

fun DrawerBuilderKt.createItems(themer: ThemeColorApplier, items: List<List<DrawerItemModel>>) {
    addSections(items, themer)
    addVersionFooter()
}
