package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class DrawerItemViewBinder: com.mikepenz.materialdrawer.o.j_2() {

    /**
     * After the base binding, the icon is tinted only when l_2 is null. The row background is set
     * to the surface colour on every bind.
     */
    override fun E(holder: com.mikepenz.materialdrawer.o.e_2?) {
        super.E(holder)


        holder?.a_4?.let { item ->
            if (l_2 == null) {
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
