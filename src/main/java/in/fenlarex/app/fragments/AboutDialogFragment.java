/*
 * Declares an empty class with no fields, methods or superclass.
 */
package in.fenlarex.app.fragments;

public class AboutDialogFragment {
}
