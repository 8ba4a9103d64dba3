// Stand-in for androidx.viewbinding (published with the Android Gradle Plugin, not on Maven Central).
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
