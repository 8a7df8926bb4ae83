package com.torbevan.boomsectioncontroller.fragment;

/**
 * Subclasses that keep no settings inherit the no-op onSettingsChanged.
 */
public class BaseSectionFragment extends androidx.fragment.app.Fragment {
    // Hook for subclasses to store their settings.
    public void onSettingsChanged() {
    }
}
