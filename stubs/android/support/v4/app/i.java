// Replacement of the support library's DialogFragment under its obfuscated name, over android.app.DialogFragment.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

public class i extends android.app.DialogFragment {

    @Override
    public void setArguments(Bundle args) {
        g(args);
    }

    /** setArguments(Bundle). */
    public void g(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    /** onCreateDialog hook. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /** show(FragmentManager, String). */
    public void a(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }

    /** getActivity(). */
    public Activity l() {
        return getActivity();
    }
}
