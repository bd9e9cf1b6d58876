/*
 * Hosts a drug list and, when the inflated layout has a details container, a details pane beside
 * it; otherwise item details open in DrugDetailsActivity. The list itself comes from
 * createListFragment when the view is created. Both containers are found through a per-view cache,
 * so pane detection, container ids and the launch path all depend on the layout. Animations depend
 * on the injected deviceType. Note and photo callbacks hand control back to the list fragment.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.root

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import javax.inject.Inject

import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.DetailsFragmentLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.BaseDrugDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.DrugDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.ItemDetailsView
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.NoteDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details.PhotoDetailsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentAnimations
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentFactory
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideLeftAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
import norlator.mobile.wub.de.apothekeelixier.ui.rating.ErrorDialogs
import norlator.mobile.wub.de.apothekeelixier.ui.rating.usecase.RatingUseCase
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Subclasses supply the list fragment. layoutId defaults to the reminders layout, and
 * backStackEnabled is passed unchanged to every details launch in showItemDetails.
 */
abstract class DrugItemListBaseFragment(
	@LayoutRes layoutId: Int = R.layout.fragment_reminders,
	private val backStackEnabled: Boolean = true
) : BaseFragment(layoutId), NoteDetailsFragment.Callback, PhotoDetailsFragment.Callback, DrugDetailsFragment.Callback {

	/**
	 * Maps view ids to views found under this fragment's root. It is created on first use and
	 * cleared in onDestroyView, so no view from a destroyed hierarchy is returned.
	 */
	private var viewCache: HashMap<Int, View?>? = null

	@Inject
	lateinit var deviceType: DeviceType

	@Inject
	lateinit var ratingUseCase: RatingUseCase

	abstract fun createListFragment(): BaseDrugListFragment

	/**
	 * Returns null while the fragment has no view. A null lookup is stored, but because it is null
	 * it leads to a fresh findViewById on the next call.
	 */
	fun getCachedView(@IdRes id: Int): View? {
		if (viewCache == null) {
			viewCache = HashMap()
		}
		var view = viewCache!![id]
		if (view == null) {
			val root = this.view ?: return null
			view = root.findViewById(id)
			viewCache!![id] = view
		}
		return view
	}

	override fun clearViewCache() {
		viewCache?.clear()
	}

	/**
	 * Saving a note or a photo puts the list into delete mode, the same step onVisibilityChanged
	 * uses to refresh the list.
	 */
	override fun onNoteUpdated(item: Item) {
		getListFragment()?.enterDeleteMode()
	}

	override fun onAddedToFavorites(item: Item) {
	}

	override fun onPhotoItemUpdated(item: Item) {
		getListFragment()?.enterDeleteMode()
	}

	override fun onRemovedFromFavorites(item: Item) {
	}

	override fun itemAlreadyInFavorites(item: Item) {
	}

	/**
	 * Acts only in the two-pane layout: when the fragment becomes visible, the list and the shown
	 * details are refreshed. Visibility changes in the single-pane layout are ignored.
	 */
	fun onVisibilityChanged(isNowVisible: Boolean) {
		if (hasDetailsContainer() && isNowVisible) {
			getListFragment()
				?.enterDeleteMode()
			getDetailsFragment()
				?.refreshItemState()
		}
	}

	fun getDetailsFragment(): BaseDrugDetailsFragment? =
		childFragmentManager.findFragmentById(detailsContainerId) as BaseDrugDetailsFragment?

	fun getListFragment(): BaseDrugListFragment? =
		childFragmentManager.findFragmentById(listContainerId) as BaseDrugListFragment?

	private val detailsFragmentType: FragmentAnimations
		get() = if (deviceType.isTablet()) FragmentFactory else SlideUpAnimator.INSTANCE

	/**
	 * Resolves to 0 when the layout has no details_fragment_container. hasDetailsContainer relies
	 * on that 0 to tell single-pane layouts from two-pane ones.
	 */
	private val detailsContainerId: Int
		get() =
			(getCachedView(R.id.details_fragment_container) as FrameLayout?)
				?.id ?: 0

	private val listFragmentType: FragmentAnimations
		get() = if (deviceType.isTablet()) SlideLeftAnimator.INSTANCE else SlideUpAnimator.INSTANCE

	/**
	 * Unlike the details id, this cast is non-null, so every layout used here must contain
	 * list_fragment_container.
	 */
	private val listContainerId: Int
		get() = (getCachedView(R.id.list_fragment_container) as FrameLayout).id

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The child fragment manager restores its fragments after recreation. A new list fragment
		// is therefore added only when the container is still empty, which avoids stacking a
		// second list.
		if (childFragmentManager.findFragmentById(listContainerId) == null) {
			FragmentReplacer(childFragmentManager, createListFragment(), listContainerId)
				.show(listFragmentType)
		}

		if (hasDetailsContainer()) {
			showEmptyDetails()
		}
	}

	fun showItemDetails(detailsView: ItemDetailsView) {
		ViewUtils.hideKeyboard(this)
		if (hasDetailsContainer()) {
			DetailsFragmentLauncher(childFragmentManager, detailsContainerId, detailsFragmentType)
				.showDetails(detailsView, false, backStackEnabled)
		} else {
			DrugDetailsActivity.launcher.startDrugDetails(this, detailsView, false, backStackEnabled)
		}
	}

	fun showEmptyDetails() {
		ViewUtils.hideKeyboard(this)
		DetailsFragmentLauncher(childFragmentManager, detailsContainerId, detailsFragmentType)
			.showEmpty()
	}

	fun hasDetailsContainer(): Boolean = detailsContainerId != 0

	override fun onDestroyView() {
		super.onDestroyView()
		clearViewCache()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// Any other request or result code gets only the base class handling.
		if (requestCode == 111 && resultCode == 9) {
			// Show the rating prompt unless the rating use case reports no action
			if (ratingUseCase.dialogResult != RatingManager.DialogResult.NoAction) {
				showRatingPrompt()
			}
		}
	}

	private fun showRatingPrompt() {
		ErrorDialogs.show(fragmentManager!!)
	}
}
