package in.fenlarex.app.utilities;

/**
 * Callback for the buttons of a confirmation dialogue (see DialogueHelper).
 */
public interface DialogueCallBackInterface {

    void positiveCallback();

    void negativeCallback();

    void neutralCallback();
}
