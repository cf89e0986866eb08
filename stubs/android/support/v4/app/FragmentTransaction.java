// Replacement of the support library's FragmentTransaction: a wrapper of android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** replace(int, Fragment). */
    public FragmentTransaction b(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** setTransition(int). */
    public FragmentTransaction a(int transit) {
        transaction.setTransition(transit);
        return this;
    }

    /** addToBackStack(String). */
    public FragmentTransaction a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    /** commit(). */
    public int c() {
        return transaction.commit();
    }
}
