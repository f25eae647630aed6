// Stand-in for the obfuscated support-library type android.support.v4.view.l and its nested
// type l.e, which android/support/v4/c/a/b.java names (b.a(l.e)); judging by that signature they
// were MenuItemCompat and its OnActionExpandListener. Nothing in the app calls them, so both are
// empty.
package android.support.v4.view;

public final class l {
    private l() {
    }

    /** Stand-in for the nested listener type b.java names as {@code l.e}. */
    public interface e {
    }
}
