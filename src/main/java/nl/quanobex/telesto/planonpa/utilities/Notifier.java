package nl.quanobex.telesto.planonpa.utilities;

/**
 *
 * This class is a util class to be used statically to call
 * toast popups and other small notifications.
 */

public class Notifier{

    private static OnNotifyListener listener;

    public static void error(String title, String message, Throwable throwable){
        // Null title and message become empty strings before reaching the listener; info and
        // update pass nulls through.
        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }
        if (listener != null) {
            listener.onError(title, message, throwable);
        }
    }

    public static void errorPopup(String title, String message, Throwable throwable){

        if (title == null) {
            title = "";
        }
        if (message == null) {
            message = "";
        }
        if (listener != null) {
            listener.onErrorPopup(title, message, throwable);
        }
    }

    public static void info(String message){
        if (listener != null) {
            listener.onInfo(message);
        }
    }

    /**
     * Passing null turns off all notifications.
     */
    public static void setOnNotifyListener(OnNotifyListener listener){
        Notifier.listener = listener;
    }

    public static void update(String message){
        if (listener != null) {
            listener.onUpdate(message);
        }
    }

    public static void update(String title, String message){
        if (listener != null) {
            listener.onUpdate(title, message);
        }
    }

    /**
     * Purpose of this interface is to make the error, errorPopup, info and update methods overridable to different behaviour for main activity and dialogs.
     */
    public interface OnNotifyListener{
       void onError(String title, String message, Throwable cause);
       void onErrorPopup(String title, String message, Throwable cause);
       void onInfo(String message);
       void onUpdate(String message);
       void onUpdate(String title, String message);
    }
}
