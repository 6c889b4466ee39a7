/*
 * Builds and shows full-screen dialogs with a see-through window background in eight kinds:
 * message, long message, confirm, wait, progress, web page, image, list and custom layout. Each
 * public static show method closes the previous dialog, then packs a layout resource, title,
 * message, request code and a "type" string into an arguments Bundle. It hands that Bundle and the
 * callbacks to the private show, which creates the fragment. When the window is built,
 * onCreateDialog sets that layout as the content, and createDialog wires the title, message and
 * both buttons, then branches on type to hide buttons and fill the views of that kind. The static
 * INSTANCE holds the one dialog that close dismisses, and the listeners get back the request code.
 */
package jp.nortetro.alertlibrary;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.quabelix.pina.R;

public class ST_FragmentDialog extends DialogFragment {
    /**
     * The dialog that close will dismiss. It is written by show and onCreateDialog and cleared
     * only by onDestroy of that same fragment.
     */
    private static ST_FragmentDialog INSTANCE;

    /**
     * Receives the request code from the positive and negative buttons, and may be null. It lives
     * on the fragment, not in the Bundle.
     */
    private ST_OnFragmentDialogListener listener;
    /**
     * Used only by the "layout" type, where it receives the inflated content view before that view
     * is added to the dialog.
     */
    private ST_OnFragmentDialogMakeListener makeListener;
    /**
     * Set only for the "progress" type, from the inflated layout. It stays null otherwise, so the
     * stop calls in onDismiss and onDestroyView are skipped.
     */
    private ST_AleartProgress progress;
    /**
     * Set only for the "web" type when the dialog is built.
     */
    private WebView web;
    /**
     * Used only by the "list" type. When it is null, the list also gets no choice mode.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Set only by showList. Every other entry point passes null here.
     */
    private ListAdapter adapter;

    /**
     * Overload for the callers that have no make listener. It forwards null for makeListener.
     */
    private static void show(FragmentManager fragmentManager, Bundle bundle, boolean cancelable, ST_OnFragmentDialogListener listener, ListAdapter adapter, AdapterView.OnItemClickListener itemClickListener){
        show(fragmentManager, bundle, cancelable, listener, null, adapter, itemClickListener);
    }

    /**
     * With a null fragmentManager, nothing is shown. Because the public callers have already
     * called close, the previous dialog is still dismissed in that case.
     */
    private static void show(FragmentManager fragmentManager, Bundle bundle, boolean cancelable, ST_OnFragmentDialogListener listener, ST_OnFragmentDialogMakeListener makeListener, ListAdapter adapter, AdapterView.OnItemClickListener itemClickListener){
        if (fragmentManager != null) {
            try {
                final ST_FragmentDialog dialog = new ST_FragmentDialog();
                dialog.setCancelable(cancelable);
                dialog.setArguments(bundle);
                dialog.listener = listener;
                dialog.makeListener = makeListener;
                dialog.itemClickListener = itemClickListener;
                dialog.adapter = adapter;
                // The listeners and adapter cannot be saved in the arguments, so the fragment itself
                // is kept when its activity is recreated.
                dialog.setRetainInstance(true);
                // DialogFragment.show commits a fragment transaction, and that can throw
                // IllegalStateException once the activity's state has been saved. The catch below
                // prints the error and shows no dialog.
                dialog.show(fragmentManager, "dialog");
                // This assignment comes after show, so if show throws, INSTANCE keeps its old
                // value, which close has already dismissed.
                INSTANCE = dialog;
            }catch(IllegalStateException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback for showLayout. onCreateLayoutView runs in createDialog with the request code and
     * the freshly inflated content, before that content is attached to the dialog container.
     */
    public interface ST_OnFragmentDialogMakeListener {
        void onCreateLayoutView(int reqCode, View contentView);
    }

    /**
     * onDialogClicked is called by the positive button and onDialogCanceled by the negative
     * button. Each gets the request code given to the show method, and each runs before the dialog
     * is dismissed. Neither is called from any other path in this class.
     */
    public interface ST_OnFragmentDialogListener {
        void onDialogClicked(int reqCode);

        void onDialogCanceled(int reqCode);
    }

    public static void showMsg(FragmentManager fragmentManager, int reqCode,
                               int titleId, int msgId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        // Only one dialog is kept open at a time. Every public show method first closes the
        // last one shown.
        close();
        final Bundle bundle = new Bundle();
        // Message and confirm dialogs share the confirm layout. The "type" value alone decides
        // which buttons stay visible.
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        bundle.putInt("title_id", titleId);
        bundle.putInt("msg_id", msgId);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "msg");
        // Passes null for the adapter and item listener, because they matter only to the "list"
        // type.
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showMsg(FragmentManager fragmentManager, int reqCode,
                               int titleId, String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        // A real title resource here. The String overloads put -1 instead, so that createDialog
        // reads "title".
        bundle.putInt("title_id", titleId);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "msg");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showMsg(FragmentManager fragmentManager, int reqCode,
                               String title, String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        // A title_id of -1 tells createDialog to use the "title" string in place of a resource.
        bundle.putInt("title_id", -1);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "msg");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showMsg(FragmentManager fragmentManager, int reqCode,
                               String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        // With title_id -1 and no "title" key, createDialog hides the title view entirely.
        bundle.putInt("title_id", -1);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "msg");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showLongMsg(FragmentManager fragmentManager, int reqCode,
                                   String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        // Same button rules as "msg", but with the long-message layout.
        bundle.putInt("layout_id", R.layout.fragment_dialog_longmsg);
        bundle.putInt("title_id", -1);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "long_msg");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showConfirm(FragmentManager fragmentManager, int reqCode,
                                   int titleId, int msgId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        bundle.putInt("title_id", titleId);
        bundle.putInt("msg_id", msgId);
        bundle.putInt("id", reqCode);
        // "confirm" is the only type that leaves both buttons and the divider as the layout
        // defines them.
        bundle.putString("type", "confirm");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showConfirm(FragmentManager fragmentManager, int reqCode,
                                   int titleId, String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        bundle.putInt("title_id", titleId);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "confirm");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showConfirm(FragmentManager fragmentManager, int reqCode,
                                   String title, String msg, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        bundle.putInt("title_id", -1);
        bundle.putString("title", title);
        bundle.putString("msg", msg);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "confirm");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showWait(FragmentManager fragmentManager, int reqCode,
                                int titleId, int msgId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_confirm);
        bundle.putInt("title_id", titleId);
        bundle.putInt("msg_id", msgId);
        bundle.putInt("id", reqCode);
        // For "wait", the positive button is hidden, and the negative button shows only when
        // cancelable is true. It is then the only way to close the dialog from its own views.
        bundle.putString("type", "wait");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showProgress(FragmentManager fragmentManager, int reqCode,
                                    int titleId, int lineColor, int mode, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_progress);
        bundle.putInt("title_id", titleId);
        bundle.putInt("id", reqCode);
        // lineColor and mode are passed unchanged to the progress view in createDialog. Nothing
        // here checks them.
        bundle.putInt("color", lineColor);
        bundle.putInt("mode", mode);
        bundle.putString("type", "progress");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    /**
     * wId and hId are dimension resource ids, or -1 to keep the size the web layout sets. For
     * example, wId=-1 with a real hId changes only the container height. positiveTextId and
     * negativeTextId relabel the two buttons.
     */
    public static void showWeb(FragmentManager fragmentManager, int reqCode,
                               int titleId, String url, int wId, int hId, int positiveTextId, int negativeTextId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_web);
        bundle.putInt("title_id", titleId);
        bundle.putString("url", url);
        bundle.putInt("id", reqCode);
        bundle.putInt("wId", wId);
        bundle.putInt("hId", hId);
        bundle.putInt("positiveTextId", positiveTextId);
        bundle.putInt("negativeTextId", negativeTextId);
        bundle.putString("type", "web");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    /**
     * This overload puts no button text keys. As a result, createDialog hides the positive button
     * and its divider, and the negative button keeps its layout text.
     */
    public static void showWeb(FragmentManager fragmentManager, int reqCode,
                               int titleId, String url, int wId, int hId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_web);
        bundle.putInt("title_id", titleId);
        bundle.putString("url", url);
        bundle.putInt("id", reqCode);
        bundle.putInt("wId", wId);
        bundle.putInt("hId", hId);
        bundle.putString("type", "web");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    public static void showImage(FragmentManager fragmentManager, int reqCode,
                                 int titleId, int imgId, boolean cancelable, ST_OnFragmentDialogListener listener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_img);
        bundle.putInt("title_id", titleId);
        bundle.putInt("img_id", imgId);
        bundle.putInt("id", reqCode);
        bundle.putString("type", "image");
        show(fragmentManager, bundle, cancelable, listener, null, null);
    }

    /**
     * emptyTextId of -1 keeps the empty view's layout text. wId and hId follow the same -1 rule as
     * showWeb. showClose decides whether the negative button is shown, and the positive button is
     * always hidden.
     */
    public static void showList(FragmentManager fragmentManager, int reqCode, int titleId,
                                ListAdapter adapter, int emptyTextId, int wId, int hId, boolean showClose, boolean cancelable,
                                ST_OnFragmentDialogListener listener, AdapterView.OnItemClickListener itemClickListener) {
        close();
        final Bundle bundle = new Bundle();
        bundle.putInt("layout_id", R.layout.fragment_dialog_list);
        bundle.putInt("title_id", titleId);
        bundle.putInt("id", reqCode);
        bundle.putBoolean("show_close", showClose);
        bundle.putInt("wId", wId);
        bundle.putInt("hId", hId);
        bundle.putInt("empty_text_id", emptyTextId);
        bundle.putString("type", "list");
        show(fragmentManager, bundle, cancelable, listener, adapter, itemClickListener);
    }

    /**
     * Forwards with hiddenFooter false and no make listener.
     */
    @Deprecated
    public static void showLayout(FragmentManager fragmentManager, int reqCode, int contentLayoutId,
                                  boolean showClose, boolean cancelable, ST_OnFragmentDialogListener listener) {
        showLayout(fragmentManager, reqCode, contentLayoutId, showClose, false, cancelable, listener, null);
    }

    public static void showLayout(FragmentManager fragmentManager, int reqCode, int contentLayoutId, boolean showClose, boolean hiddenFooter,
                                  boolean cancelable, ST_OnFragmentDialogListener listener, ST_OnFragmentDialogMakeListener makeListener) {
        close();
        final Bundle bundle = new Bundle();
        // The outer layout is fixed. contentLayoutId is inflated into its dialog_container by
        // createDialog.
        bundle.putInt("layout_id", R.layout.fragment_dialog_layout);
        bundle.putInt("content_layout_id", contentLayoutId);
        bundle.putInt("title_id", -1);
        bundle.putInt("id", reqCode);
        bundle.putBoolean("show_close", showClose);
        bundle.putBoolean("hidden_footer", hiddenFooter);
        bundle.putString("type", "layout");
        show(fragmentManager, bundle, cancelable, listener, makeListener, null, null);
    }

    /**
     * This closes the last dialog shown, if any. IllegalStateException and NullPointerException
     * from dismiss are caught and printed, so calling this when nothing is showing is harmless to
     * the caller.
     */
    public static void close() {
        // INSTANCE is not cleared here. That is left to onDestroy, so a second close before that
        // point calls dismiss on the same fragment again, inside the same catch.
        if(INSTANCE != null) try {
            INSTANCE.dismiss();
        } catch(IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Because the fragment is retained, this can run more than once on the same instance, for
     * example after a rotation. Each run builds a new window from the same arguments and fields.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // INSTANCE is set when show is called and again here, when the window is built. onDestroy
        // sets it back to null once the fragment is gone.
        INSTANCE = this;
        final Bundle bundle = getArguments();
        final int layoutId = bundle.getInt("layout_id");
        // Every public show method puts "id", so the -1 default is reached only if the arguments
        // lack it.
        final int id = bundle.getInt("id", -1);

        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView, which Android enforces with an
        // exception. That is why this call comes first.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        dialog.setContentView(layoutId);
        // The default dialog window background is replaced with transparent, so only the views in
        // the layout are drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The content view must already be set here, because createDialog finds every view by id
        // in this dialog.
        createDialog(dialog, bundle, id);

        return dialog;
    }

    /**
     * Runs for every dismissal, whether from a button, from close or from cancel. The progress
     * view is stopped before the fragment is removed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(progress != null) {
            progress.stopProgress();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        // The kept fragment's old window closes with its activity. Its dismissal would reach
        // onDismiss only after the recreated window is shown and close that one, so it is dropped
        // and the progress animation is stopped here instead.
        if(progress != null) {
            progress.stopProgress();
        }
        if(getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A fragment that is gone, for example with its finished activity, is no longer the one to
        // dismiss and is not kept.
        if(INSTANCE == this) INSTANCE = null;
        super.onDestroy();
    }

    /**
     * The title, positive and negative views are looked up with no null check. So every layout
     * used by the show methods must contain dialog_title, dialog_positive and dialog_negative.
     * Most types also need dialog_btn_divider.
     */
    private void createDialog(Dialog dialog, Bundle bundle, final int id) {
        // Every public show method writes "title_id", so the getInt default of 0 is never reached.
        final int titleId = bundle.getInt("title_id");
        // Example: showMsg with a titleId sets the resource. showMsg(..., "Title", "text", ...)
        // has -1, so it uses the string. showMsg(..., "text", ...) has -1 and no string, so the
        // title view is hidden with GONE.
        if (titleId != -1) {
            TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
            title.setText(titleId);
        } else {
            final String titleStr = bundle.getString("title");
            if (titleStr != null) {
                TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
                title.setText(titleStr);
            } else {
                dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
            }
        }
        // The listeners read the fields when the click happens. The id is the final request code
        // captured for this window.
        dialog.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogClicked(id);
                }
                // dismiss runs after the callback, so a listener that opens another dialog through
                // a show method has already closed this one through close.
                dismiss();
            }
        });
        // When both keys exist, "msg_id" wins. Types that put neither key, such as progress, web,
        // image, list and layout, leave dialog_msg as their layout defines it.
        if (bundle.containsKey("msg_id")) {
            TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
            msg.setText(bundle.getInt("msg_id"));
        } else if (bundle.containsKey("msg")) {
            TextView msg = (TextView) dialog.findViewById(R.id.dialog_msg);
            msg.setText(bundle.getString("msg"));
        }
        dialog.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogCanceled(id);
                }
                dismiss();
            }
        });

        // Every public show method puts "type", so type is never null here. A value matching no
        // branch leaves the views wired as above.
        final String type = bundle.getString("type");
        if (type.equals("confirm")) {
            // both buttons stay visible
        } else if (type.equals("msg")) {
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
        } else if (type.equals("long_msg")) {
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
        } else if (type.equals("image")) {
            // "img_id" is checked first. A bitmap is decoded from "img_path" only when no resource
            // id is present.
            if (bundle.containsKey("img_id")) {
                ImageView img = (ImageView) dialog.findViewById(R.id.dialog_img);
                img.setImageResource(bundle.getInt("img_id"));
            } else if (bundle.containsKey("img_path")) {
                final Bitmap bmp = BitmapFactory.decodeFile(bundle.getString("img_path"));
                ImageView img = (ImageView) dialog.findViewById(R.id.dialog_img);
                img.setImageBitmap(bmp);
            }
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
        } else if (type.equals("wait")) {
            dialog.findViewById(R.id.dialog_positive).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            // isCancelable returns the value that the show method passed to setCancelable. A
            // non-cancelable wait dialog therefore has no visible button.
            if (!isCancelable()) {
                dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
            }
        } else if (type.equals("progress")) {
            dialog.findViewById(R.id.dialog_positive).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            if (!isCancelable()) {
                dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
            }
            // The view is held in the field, so onDismiss and onDestroyView can stop it later.
            // setMode and setLineColor are applied before startProgress.
            progress = (ST_AleartProgress) dialog.findViewById(R.id.dialog_progress);
            progress.setMode(bundle.getInt("mode"));
            progress.setLineColor(bundle.getInt("color"));
            progress.startProgress();
        } else if (type.equals("web")) {
            // containsKey is used rather than a -1 check, because only the longer showWeb overload
            // puts these keys.
            if (bundle.containsKey("positiveTextId")) {
                TextView positive = (TextView) dialog.findViewById(R.id.dialog_positive);
                positive.setText(bundle.getInt("positiveTextId"));
            } else {
                dialog.findViewById(R.id.dialog_positive).setVisibility(View.GONE);
                dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            }
            if (bundle.containsKey("negativeTextId")) {
                TextView negative = (TextView) dialog.findViewById(R.id.dialog_negative);
                negative.setText(bundle.getInt("negativeTextId"));
            }

            View container = dialog.findViewById(R.id.dialog_web_container);
            LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();

            // The web layout's container must sit in a LinearLayout, because its params are cast
            // to LinearLayout.LayoutParams. getDimensionPixelSize turns the resource into whole
            // pixels.
            int wId = bundle.getInt("wId");

            if (wId != -1) {
                containerLayoutParams.width = getResources().getDimensionPixelSize(wId);
            }
            int hId = bundle.getInt("hId");
            if (hId != -1) {
                containerLayoutParams.height = getResources().getDimensionPixelSize(hId);
            }
            container.setLayoutParams(containerLayoutParams);

            // The URL load is started first, and the settings below are changed after it on the
            // same WebView.
            web = (WebView) dialog.findViewById(R.id.dialog_web);
            web.loadUrl(bundle.getString("url"));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else if (type.equals("list")) {
            dialog.findViewById(R.id.dialog_positive).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
            // Unlike the "layout" branch, the divider is hidden here whether or not the close
            // button shows.
            if (!bundle.getBoolean("show_close")) {
                dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
            }

            // Read with no default, so a missing key gives 0. showList always writes it, with -1
            // meaning keep the layout text.
            int emptyTextId = bundle.getInt("empty_text_id");
            if (emptyTextId != -1) {
                TextView emptyTextView = (TextView) dialog.findViewById(R.id.dialog_list_empty);
                emptyTextView.setText(emptyTextId);
            }
            ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
            // setEmptyView makes ListView swap in dialog_list_empty whenever the adapter has no
            // items. With a null adapter, the empty view is shown.
            list.setEmptyView(dialog.findViewById(R.id.dialog_list_empty));
            list.setAdapter(adapter);
            list.setOnItemClickListener(itemClickListener);

            // With no item listener, rows get no choice mode. The same null is still passed to
            // setOnItemClickListener above, so rows do nothing when tapped.
            if (itemClickListener == null) {
                list.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

            View container = dialog.findViewById(R.id.dialog_list_container);
            LinearLayout.LayoutParams containerLayoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();

            int wId = bundle.getInt("wId");

            if (wId != -1) {
                containerLayoutParams.width = getResources().getDimensionPixelSize(wId);
            }
            int hId = bundle.getInt("hId");
            if (hId != -1) {
                containerLayoutParams.height = getResources().getDimensionPixelSize(hId);
            }
            container.setLayoutParams(containerLayoutParams);
        } else if (type.equals("layout")) {
            // The divider is hidden together with the negative button, so no separator is left
            // beside a lone positive button.
            if (!bundle.getBoolean("show_close")) {
                dialog.findViewById(R.id.dialog_btn_divider).setVisibility(View.GONE);
                dialog.findViewById(R.id.dialog_negative).setVisibility(View.GONE);
            }
            // Hiding the whole footer also removes the positive button, so closing then depends on
            // cancelable, the content's own views or close.
            if (bundle.getBoolean("hidden_footer")) {
                dialog.findViewById(R.id.dialog_footer_divider).setVisibility(View.GONE);
                dialog.findViewById(R.id.dialog_footer).setVisibility(View.GONE);
            }
            // Reads with a -1 default. showLayout always puts the key, so the content is inflated
            // whenever the caller gave a real layout id.
            int contentLayoutId = bundle.getInt("content_layout_id", -1);
            if (contentLayoutId != -1) {
                // Inflated with no parent, so the root's layout_ attributes are not applied.
                // addView then gives it the container's default layout params.
                View content = View.inflate(dialog.getContext(), contentLayoutId, null);
                // The make listener sees the content before it is attached, so it can fill or
                // change views while the content is detached.
                if (makeListener != null) {
                    makeListener.onCreateLayoutView(id, content);
                }
                ((ViewGroup) dialog.findViewById(R.id.dialog_container)).addView(content);
            }
        }
    }
}
