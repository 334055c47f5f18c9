/*
 * Callback that receives one text message to show to the user.
 */
package es.renlavik.themes.callbacks;

public interface MessageListener {
    public void showMessage(String text);
}
