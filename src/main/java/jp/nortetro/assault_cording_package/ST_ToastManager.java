/*
 * Shows toasts while keeping at most one of its own on screen: ToastCustom.show cancels the toast
 * stored in the static field before storing and showing itself, and cancel hides that stored
 * toast. The resource-ID show without a context hands the work to a Handler made in init, so the
 * toast is built on init's thread. create builds layout-based toasts that this tracking does not
 * cover.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

public class ST_ToastManager{
    private static ToastCustom toast;
    private static int duration, textID;
    private static Handler handler;
    protected static void init(){
        if(handler==null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ToastCustom.makeText(ST_ResManager.context, textID, duration).show();
                }
            };
        }
    }
    /**
     * The values pass through static fields, so two calls before the handler runs both show the
     * second text and duration; without init nothing is shown.
     */
    public static void show(int textID, int duration) {
        ST_ToastManager.textID = textID;
        ST_ToastManager.duration = duration;
        if(handler!=null) handler.sendMessage(handler.obtainMessage(201));
    }
    public static void show(Context context , int textID, int duration) {
        ToastCustom.makeText(context, textID, duration).show();
    }
    public static void show(Context context,  CharSequence text, int duration) {
        ToastCustom.makeText(context, text, duration).show();
    }

    public static void cancel(){
        if(toast!=null) {
            toast.cancel();
            toast = null;
        }
    }
    private static class ToastCustom extends Toast {
        protected ToastCustom(Context context) {
            super(context);
        }
        /* Hides Toast.makeText so that show() below runs */
        public static ToastCustom makeText(Context context, CharSequence text, int duration) {
            ToastCustom custom = new ToastCustom(context);
            // Before Android 11 a text toast carries the framework's view, later only its text.
            View view = Toast.makeText(context, text, duration).getView();
            if (view != null) custom.setView(view);
            else custom.setText(text);
            custom.setDuration(duration);
            return custom;
        }
        public static ToastCustom makeText(Context context, int resId, int duration) {
            return makeText(context, context.getResources().getText(resId), duration);
        }
        @Override
        public void show() {
            // Cancelling the previous toast first means a quick series of calls shows only the
            // latest message.
            if(toast!=null){
                toast.cancel();
                toast = null;
            }
            toast = this;
            super.show();
        }
    }
    /* Create a Toast from a layout */
    public static Toast create(int layoutID, int duration){
        // The toast uses ST_ResManager.context and is not recorded, so cancel() does not hide it.
        Toast toast = new Toast(ST_ResManager.context);
        toast.setView(View.inflate(ST_ResManager.context,layoutID,null));
        toast.setDuration(duration);
        return toast;
    }
    public static Toast create(View view,int duration){
        Toast toast = new Toast(ST_ResManager.context);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }

}
