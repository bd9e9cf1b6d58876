/*
 * Binds one cart order row into its list item view, filling in the title, subtitle, photo, amount
 * picker, remove button, substitution switch and out-of-stock hint. Each bind first asks
 * itemCanBeModified for the order's id. When that returns true, the picker and remove button are
 * wired to the constructor callbacks. Otherwise the picker only shows the stored amount, with both
 * step actions disabled. Before any value is set programmatically, the previous listener is
 * replaced, so a recycled view never reports another row's value through onAmountChanged or
 * autIdemStateChanged.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart

import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.squareup.picasso.Picasso
import com.travijuu.numberpicker.library.Interface.ValueChangedListener
import com.travijuu.numberpicker.library.NumberPicker
import com.travijuu.numberpicker.library.Enums.ActionEnum
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Photo
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Order
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import androidx.core.view.isVisible
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartItem.Order as OrderRow
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemInfoFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import java.io.File

/**
 * Implements the two-argument function type so an instance can be passed directly as a row binder.
 * The binder keeps no per-row state; everything it shows comes from the row and the callbacks.
 */
internal class OrderItemBinder(
  private val themer: ThemeColorApplier,
  private val titleExtractor: ItemTitleProvider,
  private val subtitleExtractor: ItemInfoFormatter,
  private val onRemoveOrder: (orderId: Long) -> Unit,
  private val onAmountChanged: (orderId: Long, newAmount: Int) -> Unit,
  private val itemCanBeModified: (orderId: Long) -> Boolean,
  private val autIdemStateChanged: (orderId: Long, state: Boolean) -> Unit

) : (ItemViewHolder<OrderRow>, OrderRow) -> Unit {

  override fun invoke(holder: ItemViewHolder<OrderRow>, dataItem: OrderRow) {
    val itemView = holder.itemView

    // The non-null assertion throws for an order without an id, so every order bound here must
    // already have one.
    val orderItemCanBeModified = itemCanBeModified(dataItem.order.id!!)

    // This is the same view id as the NumberPicker used below, looked up through its LinearLayout
    // type; only the container's enabled flag is set here.
    itemView.findViewById<LinearLayout>(R.id.uiOrderAmountPicker).apply {
      isEnabled = orderItemCanBeModified
    }
    val removeView = itemView.findViewById<AppCompatImageView>(R.id.uiOrderRemoveItem).apply {
      setVisible(orderItemCanBeModified)
    }
    itemView.findViewById<SwitchCompat>(R.id.uiSubstituteSwitch).apply {
      isEnabled = orderItemCanBeModified
    }

    if (orderItemCanBeModified) {
      bindAmountPicker(itemView.findViewById<NumberPicker>(R.id.uiOrderAmountPicker), dataItem)
      removeView.setOnClickListener {
        onRemoveOrder(dataItem.order.id ?: -1L)
      }
    } else {
      // A recycled view may still hold the listener of a modifiable row, so it is reset to the
      // no-op before the amount is written and both step actions are turned off.
      itemView.findViewById<NumberPicker>(R.id.uiOrderAmountPicker).setValueChangedListener(defaultValueListener)
      setPickerValue(itemView.findViewById(R.id.uiOrderAmountPicker), dataItem.order.amount)
      itemView.findViewById<NumberPicker>(R.id.uiOrderAmountPicker).setActionEnabled(ActionEnum.INCREMENT, false)
      itemView.findViewById<NumberPicker>(R.id.uiOrderAmountPicker).setActionEnabled(ActionEnum.DECREMENT, false)
    }
    bindSubstituteSwitch(itemView.findViewById(R.id.uiSubstituteSwitch), dataItem)

    // A missing order item falls back to Item.NULL_ITEM, so the title and info formatters are
    // never given null.
    itemView.findViewById<AppCompatTextView>(R.id.uiOrderItemTitle).text = titleExtractor.getItemTitle(dataItem.order.orderItem ?: Item.NULL_ITEM)
    itemView.findViewById<AppCompatTextView>(R.id.uiOrderItemSubTitle).text = subtitleExtractor.getItemInfo(dataItem.order.orderItem ?: Item.NULL_ITEM)
    bindPhoto(dataItem.order, itemView.findViewById(R.id.uiOrderImage))

    itemView.findViewById<AppCompatTextView>(R.id.uiOrderAmountHint).setVisible(dataItem.outOfStock)
  }

  /**
   * A null photo or path becomes an empty string through orEmpty, and a blank path counts as
   * having no photo.
   */
  private fun Order.hasPhoto() = orderItem?.photo?.fullPath.orEmpty().isNotBlank()

  private val OrderRow.isDrugOrder: Boolean get() = order.orderItem?.itemType == Item.ItemType.DRUG

  private val OrderRow.isFreeTextOrder: Boolean get() = order.orderItem?.itemType == Item.ItemType.FREETEXT

  /**
   * True only when the selling state id equals 3; a null anywhere along the chain compares unequal
   * and yields false.
   */
  private val OrderRow.outOfStock: Boolean
    get() =
      order.orderItem?.drug?.details?.sellingState?.id == 3

  /**
   * Picasso loads the image from the local file at fullPath and puts it into the view.
   */
  private fun loadPhoto(it: Photo, view: ImageView) =
    Picasso.get()
      .load(File(it.fullPath))
      .into(view)

  private fun bindPhoto(order: Order, view: ImageView) {
    view.setVisible(order.hasPhoto())
    // Reads back the visibility that was just set, so a photo is only loaded when hasPhoto is
    // true.
    if (view.isVisible) {
      order.orderItem?.photo?.let { loadPhoto(it, view) }
    }
  }

  private fun bindAmountPicker(picker: NumberPicker, row: OrderRow) {
    picker.run {

      // findViewById returns the picker itself because its id matches. The picker is shown for
      // offers and for drug or free-text items; for any other row it stays hidden and nothing is
      // wired.
      findViewById<NumberPicker>(R.id.uiOrderAmountPicker)
        .setVisible(row.order.offer != null || row.isDrugOrder || row.isFreeTextOrder)
      if (isVisible) {
        setValueChangedListener(defaultValueListener)
        setPickerValue(this, row.order.amount)
        // Runs after setPickerValue may have raised max. For example, amount 12 with max 10 gives
        // max 12 and value 12, so increment is disabled.
        picker.updateAmountPicker(picker.value)

        // Installed last, so only later changes reach onAmountChanged, not the value set just
        // above.
        setValueChangedListener { newValue: Int, _ ->
          picker.updateAmountPicker(newValue)
          onAmountChanged(row.order.id!!, newValue)
        }

      }
    }
  }

  private fun bindSubstituteSwitch(compat: SwitchCompat, row: OrderRow) =
    compat.run {
      // Shown only for drug items that are out of stock, the same condition that shows the amount
      // hint.
      setVisible(row.order.orderItem?.itemType == Item.ItemType.DRUG && row.outOfStock)
      if (isVisible) {
        themer.tintSwitches(this)
        // Setting isChecked fires any attached listener, so the old one is cleared first to keep a
        // recycled row's state from reaching autIdemStateChanged.
        setOnCheckedChangeListener(null)
        isChecked = row.order.allowSubstitute ?: false
        setOnCheckedChangeListener { _, isChecked ->
          autIdemStateChanged(row.order.id!!, isChecked)
        }
      }
    }

  /**
   * max is only ever raised here, never lowered, so the stored amount always fits the picker's
   * range.
   */
  private fun setPickerValue(picker: NumberPicker, value: Int) {
    if (value > picker.max) {
      picker.max = value
    }

    picker.value = value
  }

  private fun NumberPicker.updateAmountPicker(value: Int) {
    // With min 1 and max 10, a value of 1 enables increment and disables decrement, while a value
    // of 10 does the reverse.
    setActionEnabled(ActionEnum.INCREMENT, value != max)
    setActionEnabled(ActionEnum.DECREMENT, value > min)
  }

  companion object {
    // No-op listener used while the picker value is set programmatically
    private val defaultValueListener = object : ValueChangedListener {
      override fun valueChanged(value: Int, action: ActionEnum) = Unit
    }
  }
}
