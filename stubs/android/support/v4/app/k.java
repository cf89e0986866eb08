// Replacement of the support library's FragmentActivity under its obfuscated name.
package android.support.v4.app;

public class k extends FragmentActivity {
}
