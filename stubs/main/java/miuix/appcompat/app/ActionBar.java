/*
 * Stand-in for the vendor UI library's miuix.appcompat.app.ActionBar, which no registry serves:
 * it keeps whether the title is expanded (1) or collapsed (0) and whether the user may resize it.
 */
package miuix.appcompat.app;

public class ActionBar {
    private int mExpandState = 1;
    private boolean mResizable = true;

    public void setExpandState(int state) {
        mExpandState = state;
    }

    public int getExpandState() {
        return mExpandState;
    }

    public void setResizable(boolean resizable) {
        mResizable = resizable;
    }

    public boolean isResizable() {
        return mResizable;
    }
}
