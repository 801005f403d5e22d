/* Stand-in for the EZDialog library: called when the dialog's button is clicked. */
package spencerstudios.com.ezdialoglib;

public interface EZDialogListener {
    void OnClick();
}
