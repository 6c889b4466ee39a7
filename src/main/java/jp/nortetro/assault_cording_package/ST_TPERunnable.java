/*
 * Base for pool tasks that want lifecycle callbacks: ST_TPE calls startExecute before run, then
 * either completed or handledThrowable. When the task is rejected, it runs on a new thread if
 * onRejected returns true.
 */
package jp.nortetro.assault_cording_package;

public abstract class ST_TPERunnable implements Runnable {
    private String rejectedMessage =null;
    //エラー発生時に呼ばれます。
    protected abstract void handledThrowable(Throwable t);

    //処理開始時に呼ばれます。
    protected abstract void startExecute();

    //処理完了時に呼ばれます。
    protected abstract void completed();

    //implement時のデフォルト設定 >> 再実行（true）
    protected boolean onRejected(){
        return true;
    }
    protected void setRejectedMessage(String message){
        rejectedMessage = message;
    }
    protected String getRejectedMessage(){
        return rejectedMessage;
    }
}
