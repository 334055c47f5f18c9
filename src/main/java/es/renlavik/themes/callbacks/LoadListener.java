/*
 * Callbacks a loader uses to report progress, status, errors and completion.
 */
package es.renlavik.themes.callbacks;

public interface LoadListener {
    public void showProgress(String text);
    public void showStatus(int error);
    public void showError(String error);
    public void setLoaded(boolean loaded);
}
