/*
 * Implemented by PremiumFragment, which returns itself, its stored premium state and its progress
 * indicator.
 */
package purchase;

/**
 * What the premium list's rows need of the screen that holds them.
 */
public interface BillingHost {
    PremiumFragment getScreen();

    boolean isPremium();

    PremiumFragment.Progress getProgress();
}
