package compat;

/**
 * Declares no members, so it behaves exactly like Fragment.
 */
public class LegacyFragmentWrapper extends androidx.fragment.app.Fragment {
}
