package compat;

/**
 * Declares no members, so it behaves exactly like FragmentBase.
 */
public class LegacyFragmentWrapper extends fragmentsupport.FragmentBase {
}
