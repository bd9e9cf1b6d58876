/*
 * Wires the preorder screens into Dagger. Each ContributesAndroidInjector method creates a
 * subcomponent for one fragment, and its nested module can read that fragment's callbacks to build
 * an adapter. The Binds IntoMap methods register view models in the map keyed by ViewModelKey.
 * Navigation and menu are chosen at provision time from the activity and the device type. The
 * unnamed providers search the activity's fragments for an attached PreorderFragment, act on its
 * child fragment manager, and fall back to the activity's own manager.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.preorder

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import com.chauthai.swipereveallayout.ViewBinderHelper
import com.google.gson.Gson
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import norlator.mobile.wub.de.apothekeelixier.dagger.viewmodel.ViewModelKey
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.endpoints.PreorderService
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CalendarViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CreateCalendarEventFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.CartContentsViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.createAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cart.usecase.OrderSaveCompletable
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.CartContentsActivity
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartAdapters
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.CartListViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.usecase.CartListLoader
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartlist.usecase.LoadAllCartsUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemInfoFormatter
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.MakeReservationFragment
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.OrderErrorHandler
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.PreorderErrorTranslator
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.ReservationViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases.LoadOrderPharmacyAndCartUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.usecases.ReservationCalendarIntent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.MyMedicinesNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchPickerFragment
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.PreorderBranchViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.preorderbranchpicker.createBranchAdapter
import retrofit2.Retrofit
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Named
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.cartcontents.phone.PreorderNavigator as CartContentsNavigator

/**
 * The injectors of the preorder screens (cart list, cart contents, reservation form, calendar event,
 * branch picker), their view models and what they use. The preorder's navigation depends on where
 * it is shown: in the cart contents activity, in the preorder screen on a tablet (three panes) or on
 * a phone.
 */
@Module
abstract class PreorderScreensModule {

    /**
     * PreorderFragmentModule is installed only in this fragment's subcomponent, so its Named
     * navigation and menu exist only for injections into PreorderFragment.
     */
    @ContributesAndroidInjector(modules = [PreorderFragmentModule::class])
    abstract fun preorderFragment(): PreorderFragment

    /**
     * The adapter modules need the fragment instance, which is bound only inside that fragment's
     * own subcomponent.
     */
    @ContributesAndroidInjector(modules = [CartListAdapterModule::class])
    abstract fun cartListFragment(): CartListFragment

    @ContributesAndroidInjector(modules = [CartContentsAdapterModule::class])
    abstract fun cartContentsFragment(): CartContentsFragment

    /**
     * No extra module, so this fragment gets only the bindings of the enclosing graph.
     */
    @ContributesAndroidInjector
    abstract fun makeReservationFragment(): MakeReservationFragment

    @ContributesAndroidInjector
    abstract fun createCalendarEventFragment(): CreateCalendarEventFragment

    @ContributesAndroidInjector(modules = [BranchAdapterModule::class])
    abstract fun preorderBranchPickerFragment(): PreorderBranchPickerFragment

    /**
     * Registers the view model Dagger builds under its class, so it can be looked up by that key.
     */
    @Binds
    @IntoMap
    @ViewModelKey(CartListViewModel::class)
    abstract fun cartListViewModel(viewModel: CartListViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(CartContentsViewModel::class)
    abstract fun cartContentsViewModel(viewModel: CartContentsViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ReservationViewModel::class)
    abstract fun reservationViewModel(viewModel: ReservationViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PreorderBranchViewModel::class)
    abstract fun preorderBranchViewModel(viewModel: PreorderBranchViewModel): ViewModel

    /** The preorder screen's own navigation and menu work on its panes, which its child fragment manager holds. */
    @Module
    object PreorderFragmentModule {
        /**
         * The Named qualifier keeps this apart from the unnamed preorderNavigation of the
         * companion. The fragment is given directly, so no search through the activity is needed.
         */
        @Provides
        @Named(PREORDER_SCREEN)
        fun navigation(fragment: PreorderFragment, activity: AppCompatActivity, deviceType: DeviceType): PreorderNavigation =
            navigationOn(activity, fragment.childFragmentManager, deviceType)

        /**
         * Always the cart list menu here, on a tablet too.
         */
        @Provides
        @Named(PREORDER_SCREEN)
        fun menu(fragment: PreorderFragment): PreorderMenu = CartListMenu(fragment.childFragmentManager)
    }

    @Module
    object CartListAdapterModule {
        /**
         * setOpenOnlyOne(true) keeps at most one swiped row open at a time. Dates use a two-digit
         * day and month and a four-digit year, separated by dots.
         */
        @Provides
        fun adapter(fragment: CartListFragment, themer: ThemeColorApplier) = CartAdapters.createCartListAdapter(
            SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN), fragment.onCartClick, fragment.onCartDelete,
            ViewBinderHelper().apply { setOpenOnlyOne(true) }, themer)
    }

    @Module
    object CartContentsAdapterModule {
        /**
         * The fragment's callback properties are read at injection time, so the adapter holds the
         * values these properties have then.
         */
        @Provides
        fun adapter(fragment: CartContentsFragment, deviceType: DeviceType, themer: ThemeColorApplier, titleProvider: ItemTitleProvider) =
            createAdapter(deviceType, themer, titleProvider, ItemInfoFormatter(), fragment.removeAction, fragment.quantityAction,
                fragment.selectableAction, fragment.enabledCheck, fragment.checkedAction, fragment.addItemAction)
    }

    @Module
    object BranchAdapterModule {
        @Provides
        fun adapter(fragment: PreorderBranchPickerFragment) = createBranchAdapter(fragment.branchSelectedCallback)
    }

    companion object {

        /**
         * Qualifier for the navigation and menu bound to the PreorderFragment itself. Injections
         * elsewhere use the unnamed providers.
         */
        const val PREORDER_SCREEN = "preorderScreen"

        /**
         * Tablets get the navigator that works on the panes of the given manager. Phones get one
         * that also takes the activity.
         */
        private fun navigationOn(activity: AppCompatActivity, fragmentManager: FragmentManager, deviceType: DeviceType): PreorderNavigation =
            if (deviceType.isTablet()) MyMedicinesNavigator(fragmentManager) else PreorderNavigator(fragmentManager, activity)

        /** The preorder screen's own fragment manager, where its panes are; the activity's when it is not shown. */
        private fun preorderFragmentManager(fragmentManager: FragmentManager): FragmentManager? =
            fragmentManager.fragments.asSequence().mapNotNull { fragment ->
                when {
                    // The search is depth-first, and being a sequence it stops at the first
                    // PreorderFragment found. Each attached fragment's children are searched
                    // before its next sibling. Fragments not attached to a host are skipped
                    // together with their children.
                    fragment.host == null -> null
                    // Its child manager is returned without searching further inside it.
                    fragment is PreorderFragment -> fragment.childFragmentManager
                    else -> preorderFragmentManager(fragment.childFragmentManager)
                }
            }.firstOrNull()

        /**
         * The cart contents activity gets its own navigator on the activity's manager. Elsewhere
         * the result depends on whether a PreorderFragment is attached at injection time; without
         * one, the navigator works on the activity's manager.
         */
        @Provides
        fun preorderNavigation(activity: AppCompatActivity, deviceType: DeviceType): PreorderNavigation {
            val activityFragments = activity.supportFragmentManager
            if (activity is CartContentsActivity) return CartContentsNavigator(activityFragments, activity)
            return navigationOn(activity, preorderFragmentManager(activityFragments) ?: activityFragments, deviceType)
        }

        /**
         * Uses the same search as preorderNavigation, so menu and navigation act on the same
         * manager.
         */
        @Provides
        fun preorderMenu(activity: AppCompatActivity): PreorderMenu {
            val activityFragments = activity.supportFragmentManager
            if (activity is CartContentsActivity) return CartContentsMenu(activityFragments)
            return CartListMenu(preorderFragmentManager(activityFragments) ?: activityFragments)
        }

        /**
         * Retrofit builds the service implementation from the interface, using the base URL and
         * converters of the injected Retrofit.
         */
        @Provides
        fun preorderService(retrofit: Retrofit): PreorderService = retrofit.create(PreorderService::class.java)

        @Provides
        fun orderSaveCompletable(preorderManager: PreorderManager) = OrderSaveCompletable(preorderManager)

        /**
         * Unscoped, so each injection gets a new loader with its own LoadAllCartsUseCase.
         */
        @Provides
        fun cartListLoader(preorderManager: PreorderManager, deviceType: DeviceType) =
            CartListLoader(LoadAllCartsUseCase(preorderManager), deviceType)

        /**
         * The error translator is created here, not injected.
         */
        @Provides
        fun orderErrorHandler(context: Context, gson: Gson) = OrderErrorHandler(context, gson, PreorderErrorTranslator())

        /**
         * Both reservation formats use the German locale. The date format spells out the weekday
         * before day, month and year; the hour format uses a 24-hour clock.
         */
        @Provides
        @Named("date")
        fun reservationDateFormat(): DateFormat = SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.GERMAN)

        @Provides
        @Named("hour")
        fun reservationHourFormat(): DateFormat = SimpleDateFormat("HH:mm", Locale.GERMAN)

        /**
         * One LoadOrderPharmacyAndCartUseCase instance is shared by the ReservationCalendarIntent
         * and the CalendarViewModel itself.
         */
        @Provides
        @IntoMap
        @ViewModelKey(CalendarViewModel::class)
        fun calendarViewModel(context: Context, currentPharmacyUseCase: CurrentPharmacyUseCase, preorderManager: PreorderManager): ViewModel =
            LoadOrderPharmacyAndCartUseCase(currentPharmacyUseCase, preorderManager).let { load ->
                CalendarViewModel(ReservationCalendarIntent(load, context), load)
            }
    }
}
