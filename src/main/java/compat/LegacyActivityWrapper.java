package compat;

/**
 * Declares no members, so it behaves exactly like ActivityBase.
 */
public class LegacyActivityWrapper extends activitysupport.ActivityBase {
}
