// Replacement of the support library's FragmentManager: a wrapper of android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction(). */
    public FragmentTransaction a() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    /** getBackStackEntryCount(). */
    public int c() {
        return manager.getBackStackEntryCount();
    }

    /** popBackStack(String, int). */
    public void a(String name, int flags) {
        manager.popBackStack(name, flags);
    }
}
