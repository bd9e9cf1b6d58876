/*
 * Turns the home-screen JSON into a HomeScreen. Each widget gets a concrete class chosen from its
 * "kind" field, and rectangles are read from four named ints. Two Gson instances are layered: the
 * outer one sends every Widget through WidgetDeserializer. That deserializer reads the chosen
 * class with the inner one, so it never calls itself again. imageNames walks the parsed layouts
 * and collects the background image names that StyleProvider downloads.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.homescreen.business

import android.graphics.Rect
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreen
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenMasterWidget
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.HomeScreenWidget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Widget
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.WidgetKind
import java.lang.reflect.Type

/** Reads homescreen.json: each widget's class follows its "kind", frames are {left, top, right, bottom}. */
object HomeScreenJson {

    /** Reads the concrete widget classes. */
    private val widgetGson: Gson = GsonBuilder()
        .registerTypeAdapter(Rect::class.java, RectDeserializer)
        .create()

    /** A hierarchy adapter, as lists of widgets may be typed "? extends Widget". */
    private val gson: Gson = widgetGson.newBuilder()
        .registerTypeHierarchyAdapter(Widget::class.java, WidgetDeserializer)
        .create()

    /**
     * Gson returns null for empty input; malformed JSON throws instead of returning null.
     */
    fun parse(json: String): HomeScreen? = gson.fromJson(json, HomeScreen::class.java)

    /** The file names of the images a definition names (backgrounds of the layouts and of the widgets). */
    fun imageNames(screen: HomeScreen): Set<String> =
        listOfNotNull(screen.smartphoneLayout, screen.smartphoneLayoutDark, screen.tabletLayout, screen.tabletLayoutDark)
            .flatMap { definition ->
                listOf(definition.backgroundImage) + definition.widgetsProper.map { (it as? HomeScreenWidget)?.backgroundImage }
            }
            .filterNotNull()
            .filter { it.isNotBlank() }
            .toSet()

    /**
     * Turns a frame object into a Rect from its four named sides.
     */
    private object RectDeserializer : JsonDeserializer<Rect> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Rect {
            val o = json.asJsonObject
            // A missing or null side becomes 0; for example {"left":10,"right":50} gives Rect(10,
            // 0, 50, 0).
            return Rect(o.int("left"), o.int("top"), o.int("right"), o.int("bottom"))
        }

        // asInt throws when the value is present but not a number.
        private fun JsonObject.int(name: String) = get(name)?.takeUnless { it.isJsonNull }?.asInt ?: 0
    }

    /**
     * Picks the widget class from "kind" and rewrites unknown kinds before parsing.
     */
    private object WidgetDeserializer : JsonDeserializer<Widget> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Widget {
            // A missing or null "kind" gives null, so the widget is treated as unknown.
            val kindName = json.asJsonObject.get("kind")?.takeUnless { it.isJsonNull }?.asString
            // A name must match an enum constant exactly, including case.
            val kind = WidgetKind.values().firstOrNull { it.name == kindName }
            // A kind this version does not know becomes UNKNOWN, which the home screen skips.
            if (kind == null) json.asJsonObject.addProperty("kind", WidgetKind.UNKNOWN.name)
            // Only these three kinds have their own classes. Every other kind, and the rewritten
            // unknown one, is read as a HomeScreenWidget.
            val type = when (kind) {
                WidgetKind.MASTER -> HomeScreenMasterWidget::class.java
                WidgetKind.AUDIO -> Audio::class.java
                WidgetKind.GALLERY -> Gallery::class.java
                else -> HomeScreenWidget::class.java
            }
            // widgetGson has no Widget adapter, so this call does not come back here. Nested
            // frames still pass through RectDeserializer, and the rewritten "kind" is what gets
            // read.
            return widgetGson.fromJson(json, type)
        }
    }
}
