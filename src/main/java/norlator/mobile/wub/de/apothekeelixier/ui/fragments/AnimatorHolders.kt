@file:Suppress("unused")

package norlator.mobile.wub.de.apothekeelixier.ui.fragments

internal typealias FragmentRightAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentRightAnimator
internal typealias SlideLeftAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideLeftAnimator
internal typealias SlideRightAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideRightAnimator
internal typealias SlideRightSlowAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideRightSlowAnimator
internal typealias SlideUpAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpAnimator
internal typealias SlideUpSlowAnimatorHolder = norlator.mobile.wub.de.apothekeelixier.ui.fragments.SlideUpSlowAnimator
