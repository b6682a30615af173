/*
 * Lets callers such as TabsAdapter.notifyFragment tell a fragment to reload.
 */
package alrolor.iou.core.fragments;

public interface IReloadableFragment {
    void reload();
}
