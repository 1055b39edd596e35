package ui;

/**
 * Fragments pick up the host activity as this listener in onAttach.
 */
interface UiListener {
    // Called when the fragment's action view is clicked
    void onAction();
}
