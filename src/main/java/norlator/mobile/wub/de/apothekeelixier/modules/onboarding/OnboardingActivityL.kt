package norlator.mobile.wub.de.apothekeelixier.modules.onboarding

/** The onboarding on tablets (landscape); its own manifest entry. */
class OnboardingActivityL : OnboardingActivity()
