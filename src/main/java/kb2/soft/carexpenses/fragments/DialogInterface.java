/*
 * Declares the two callbacks a dialog uses to hand back a choice (action code and index) or
 * entered text (action code and string).
 */
package kb2.soft.carexpenses.fragments;

/**
 * Callback of the small dialogs (DialogList): the chosen index or the entered text goes back to
 * the fragment that opened them.
 */
public interface DialogInterface {
	void onActionChoosen(int action, int value);

	void onTextEntered(int action, String string);
}
