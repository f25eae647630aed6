// Stand-in for the obfuscated support-library type android.support.v4.view.e, which
// android/support/v4/c/a/b.java names (b.a(e), e a()); judging by those signatures it was the
// support ActionProvider. Nothing in the app calls or extends it, so it is empty.
package android.support.v4.view;

public abstract class e {
}
