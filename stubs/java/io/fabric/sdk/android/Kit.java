/* Stand-in for the crash reporting framework's kit: one service it starts. */
package io.fabric.sdk.android;

public abstract class Kit {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
