package compat;

/**
 * Declares no members, so it behaves exactly like AppCompatActivity.
 */
public class LegacyActivityWrapper extends androidx.appcompat.app.AppCompatActivity {
}
