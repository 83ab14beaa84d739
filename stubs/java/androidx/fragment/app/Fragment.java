// Stand-in for androidx.fragment.app.Fragment: the registry serves androidx.fragment only as an .aar,
// which Maven's compiler cannot take. The library only reads a fragment's class name.
package androidx.fragment.app;

/**
 * Empty, unlike the androidx Fragment with its lifecycle methods.
 */
public class Fragment {
}
