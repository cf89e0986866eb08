// Replacement of the support library's FragmentManager: a wrapper of android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    /**
     * Delegates to framework fragments; the real library has its own.
     */
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public int getBackStackEntryCount() {
        return manager.getBackStackEntryCount();
    }

    public void popBackStack(String name, int flags) {
        manager.popBackStack(name, flags);
    }
}
