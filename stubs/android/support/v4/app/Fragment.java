// Replacement of the support library's Fragment (real and obfuscated member names), handing on to
// android.app.Fragment: each framework callback calls the hook that the app's fragments override.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment extends android.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /** onCreateView hook. */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        a(menu, inflater);
    }

    /** onCreateOptionsMenu hook. */
    public void a(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return a(item);
    }

    /** onOptionsItemSelected hook. */
    public boolean a(MenuItem item) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        t();
    }

    /** onResume hook. */
    public void t() {
    }

    @Override
    public void onPause() {
        super.onPause();
        u();
    }

    /** onPause hook. */
    public void u() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        v();
    }

    /** Teardown hook, called when the fragment's view goes. */
    public void v() {
    }

    /** getActivity(). */
    public Activity l() {
        return getActivity();
    }

    /** getResources(). */
    public Resources m() {
        return getResources();
    }

    /** getString(int). */
    public String a(int resId) {
        return getString(resId);
    }

    /** startActivity(Intent). */
    public void a(Intent intent) {
        startActivity(intent);
    }

    /** setHasOptionsMenu(boolean). */
    public void c(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** setArguments(Bundle). */
    public void g(Bundle args) {
        setArguments(args);
    }

    /** getArguments(). */
    public Bundle h() {
        return getArguments();
    }

    /** getChildFragmentManager(). */
    public FragmentManager o() {
        return new FragmentManager(getChildFragmentManager());
    }
}
