/*
 * Shows an empty, transparent, fullscreen dialog that cannot be cancelled by the user and closes
 * itself after a delay, then runs an optional callback. The static show stores the delay in the
 * arguments and the callback in a field. onCreateDialog reads the delay and posts the dismissal on
 * a shared Handler, and onDismiss runs the callback.
 */
package jp.nortetro.acp_map;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.co.quabelix.pina.R;

public class ST_MapDummyDialog extends DialogFragment {
	
	/**
	 * Created lazily on the first onCreateDialog and shared by every instance, so all dismissals
	 * post to the looper of that first thread.
	 */
	private static Handler handler;
	/**
	 * Kept only in this instance's field, unlike the delay, which travels in the arguments bundle.
	 */
	private Runnable dismissCallback;
	
	public ST_MapDummyDialog(){}

	public static void show(FragmentManager fm, long time){
		ST_MapDummyDialog.show(fm, time, null);
	}
	
	public static void show(FragmentManager fm, long time, Runnable runnable){
		// A null manager returns silently; an IllegalStateException from show is printed and no
		// dialog appears.
		if(fm==null){return;}
		
		try{
			Bundle args = new Bundle();
			args.putLong("auto_close_delay", time);
			ST_MapDummyDialog dialog = new ST_MapDummyDialog();
			dialog.dismissCallback = runnable;
			dialog.setArguments(args);
			dialog.show(fm, "dialog");
		}catch(IllegalStateException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The 200 ms default applies only when the key is missing; show(fm, 1000) dismisses after
		// about 1000 ms.
		long delay = getArguments().getLong("auto_close_delay", 200);
		
		Dialog dialog = new Dialog(getActivity(), R.style.ST_MapDummyDialogTheme);

		//FLAG_FULLSCREENをセット
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
		dialog.setContentView(new RelativeLayout(dialog.getContext()));
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// With both set false, neither the back key nor an outside touch closes it, only the timed
		// dismissal or an explicit dismiss.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		//指定時間後に自動で閉じる
		if(handler==null){handler=new Handler();}
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				try{
					// Dismissal may fail if the fragment's state is gone by the time the delay
					// ends, so the exception is printed instead of thrown.
					ST_MapDummyDialog.this.dismiss();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}, delay);
		
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Runs after the base dismissal handling, each time the dialog is dismissed.
		if(dismissCallback!=null){dismissCallback.run();}
	}
}
