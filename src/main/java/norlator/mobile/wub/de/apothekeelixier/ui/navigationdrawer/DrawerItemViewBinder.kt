package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrawerItemViewBinder: com.mikepenz.materialdrawer.model.SecondaryDrawerItem() {

    /**
     * After the base binding, the icon is tinted only when iconColor is null. The row background is set
     * to the surface colour on every bind.
     */
    override fun bindViewHelper(holder: com.mikepenz.materialdrawer.model.BaseViewHolder?) {
        super.bindViewHelper(holder)


        holder?.itemView?.let { item ->
            if (iconColor == null) {
                item.findViewById<ImageView>(R.id.material_drawer_icon)?.let {
                    FragmentUtils.tintIcon(it)
                }
            }
            item.setBackgroundColor(
                ResourcesCompat.getColor(
                    item.resources,
                    R.color.surface,
                    item.context.theme
                )
            )
        }
    }

}
