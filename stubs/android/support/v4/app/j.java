// Replacement of the support library's Fragment under its obfuscated name; all members are on Fragment.
package android.support.v4.app;

public class j extends Fragment {
}
