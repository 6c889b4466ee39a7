/*
 * Provides one static thread pool for background work and one Handler for delayed work on the
 * thread that created it. init or initAuto builds a ThreadPoolExecutor over a bounded queue, and
 * execute submits to it, rebuilding it if it was shut down. Overflow goes to a rejection handler
 * that may run the task on a fresh thread. executeHandler posts runnables or listener callbacks as
 * delayed messages, tracked so that clearUITasks can remove the pending ones. ST_TPERunnable tasks
 * get start, completion, error and rejection callbacks.
 */
package jp.nortetro.assault_cording_package;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Thread Pool Executor
public class ST_TPE {
    // スレッドファクトリ
    private static final ThreadFactory threadFactory =  new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    };

    // キューが溢れた際の処理
    private static final RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler(){
        // Called when the queue is full and maxPoolSize threads are busy, or after shutdown. An
        // ST_TPERunnable always gets its own onRejected decision; any other runnable runs on a new
        // thread only when isRunCreatedThread is set.
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            if (isRunCreatedThread) {
                ST_Log.i("Rejected >> Execute task on created thread.");

                if(!checkTPERunnable(runnable))
                    new Thread(runnable).start();
            }else{
                ST_Log.i("Rejected >> Not execute task.");
                checkTPERunnable(runnable);
            }
        }
        // Returns true for an ST_TPERunnable, which has already been handled here, so the caller
        // does not start a second thread for it.
        private boolean checkTPERunnable(Runnable runnable){
            if(runnable instanceof ST_TPERunnable){
                ST_TPERunnable tpeRunnable = (ST_TPERunnable)runnable;

                ST_Log.i("   Rejected Message:"+tpeRunnable.getRejectedMessage());

                if(tpeRunnable.onRejected()){
                    new Thread(runnable).start();
                }
                return true;
            }
            return false;
        }
    };
    private static boolean isRunCreatedThread = false;

    public static void setOverFlowOperationMode(boolean isRunCreatedThread){
        ST_TPE.isRunCreatedThread = isRunCreatedThread;
    }

    private static CustomTPE tpe;
    private static BlockingQueue<Runnable> queue;
    private static Handler handler;
    /**
     * The no-argument Handler binds to the Looper of the calling thread, so call this on that
     * thread before any executeHandler. A second call keeps the handler and drops its pending
     * tasks.
     */
    public static void initHandler(){
        if(handler==null){
            uiRunnableCheckArray.clear();
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    if(ST_TPE.stopHandler==true) return;
                  // arg1 of 1 marks a runnable from executeHandler(Runnable, long), whose what is
                  // its slot in uiRunnableCheckArray; 0 marks a listener message whose what is the
                  // caller's msgID.
                  if(msg.arg1 ==1){
                      if(msg.obj instanceof ST_TPERunnable){
                          ST_TPERunnable tpeRunnable = (ST_TPERunnable)msg.obj;
                          tpeRunnable.startExecute();
                          tpeRunnable.run();
                          tpeRunnable.completed();
                      }else{
                          ((Runnable)msg.obj).run();
                      }

                      if(msg.what <uiRunnableCheckArray.size() && msg.what>=0){
                          uiRunnableCheckArray.set(msg.what, true);
                      }else{
                          ST_Log.w("Index is out of Array size.  "+msg.what+"/"+uiRunnableCheckArray.size());
                      }
                      // Once every slot is true the list empties, so slot numbering restarts at 0
                      // for the next post.
                      refleshUIRunnableCheckArray();
                  }else{
                      uiRunnableCustomCheckMap.remove(msg.what);
                      ST_OnTPEListener onTPEListener = (ST_OnTPEListener)msg.obj;

                      onTPEListener.onHandledMessage(msg.what);
                  }
                }
            };
        }else{
            clearUITasks();
        }

    }
    private static ArrayList<Boolean> uiRunnableCheckArray = new ArrayList<>();
    private static HashMap<Integer, Boolean> uiRunnableCustomCheckMap = new HashMap<>();
    private static boolean stopHandler = false;
    /**
     * The new slot's index becomes the message's what: with two slots already in the list, the
     * next post gets what 2.
     */
    public static void executeHandler(Runnable runnable, long DelayMillis){
        uiRunnableCheckArray.add(false);
        handler.sendMessageDelayed(handler.
                        obtainMessage(uiRunnableCheckArray.size()-1, 1, 0, runnable)
                , DelayMillis);
    }
    /**
     * The listener is called with msgID on the handler's thread after the delay; the ID is
     * recorded so clearUITasks can remove the message.
     */
    public static void executeHandler(int msgID, ST_OnTPEListener onTPEListener, long DelayMillis){
        uiRunnableCustomCheckMap.put(msgID, false);

        handler.sendMessageDelayed(handler.obtainMessage(msgID, 0, 0, onTPEListener), DelayMillis);
    }
    // すべてのタスクが完了していればチェック配列を空にする
    public static void refleshUIRunnableCheckArray(){
        for(boolean state : uiRunnableCheckArray){
            if(!state)return;
        }
        uiRunnableCheckArray.clear();
    }

    public static void clearUITasks(){
        stopHandler = true;
        int n=uiRunnableCheckArray.size();
        // Slot indices 0 to n-1 are the what values used by pending runnable posts.
        for(int i=0; i<n; i++){
            handler.removeMessages(i);
        }
        uiRunnableCheckArray.clear();

        for(int msgID : uiRunnableCustomCheckMap.keySet() ){
            handler.removeMessages(msgID);
        }
        uiRunnableCustomCheckMap.clear();
        stopHandler = false;
    }
    // Thread pool executorを生成
    /**
     * @param corePoolSize プールに保持するスレッドの数を設定します
     * @param maxPoolSize プールに作成する最大スレッド数を設定します　maxPoolSizeはcorePoolSize以上にする必要があります
     * @param capacity キューの最大数を設定します
     */
    public static void init(int corePoolSize,int maxPoolSize,int capacity){
        // Waiting tasks are dropped before the old pool shuts down, so the 500 ms wait covers only
        // running tasks; shutdown also clears handler tasks.
        if(queue != null && !queue.isEmpty()) queue.clear();

        if(tpe != null) shutdown(500);

        //	Queueは、キューの最大数を設定します。
        //	throttle（抑制）中のタスクを保持している場合に使用します。
        queue=new LinkedBlockingQueue<Runnable>(capacity);
        //	throttle（抑制）するタスクの数を設定し、ThreadPoolExecutorを生成します
        tpe =new CustomTPE (corePoolSize,maxPoolSize,queue);
    }
    public static void initAuto(int capacity){
        // Both sizes equal the processor count with a floor of 2, so a single-core device gets
        // init(2, 2, capacity).
        int core = Runtime.getRuntime().availableProcessors();
        if(core <2) core = 2;
        init(core, core, capacity);
    }
    // スレッドに処理を依頼する
    public static void execute(Runnable command){
        // A shut-down pool accepts no tasks, so a new one is built with the old sizes around the
        // same, now emptied, queue.
        if(tpe.isShutdown()){
            if(!queue.isEmpty())queue.clear();

            tpe = new CustomTPE(tpe.getCorePoolSize(), tpe.getMaximumPoolSize(), queue);
        }
        // 未起動のコアスレッドがあれば起動する
        if(tpe.prestartCoreThread()) ST_Log.i("Boot core threads.");

        // When all core threads are busy the task waits in the queue; extra threads up to
        // maxPoolSize start only once the queue is full.
        tpe.execute(command);
    }
    public static void clearTasks(){
        queue.clear();
    }
    // スレッドプール解放（終了）
    public static void shutdown(long timeMilliSeconds){
        // ハンドラ停止
        if(handler!=null) clearUITasks();

        // Returns early when there is no pool or it is already shut down, but handler tasks were
        // still cleared above.
        if(tpe==null || tpe.isShutdown()) return;

        // すべてのタスクが終了するまで待つ
        try {
            // shutdown lets queued tasks run but takes no new ones. awaitTermination then blocks
            // for up to timeMilliSeconds, and a timeout is only logged, so tasks may keep running.
            tpe.shutdown();
            if(tpe.awaitTermination(timeMilliSeconds, TimeUnit.MILLISECONDS)){
                ST_Log.i("Shutdown >> Successful");
            }else{
                ST_Log.i("Shutdown >> Timeout");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public static int getQueueCount(){
        return queue.size();
    }

    public static int getActiveCount(){
        return tpe.getActiveCount();
    }

    public static boolean isProcessing(){
        // A single active task counts as processing too.
        return getQueueCount() != 0 || getActiveCount()>0;
    }

    public static int getAvailableProcessors(){
        return Runtime.getRuntime().availableProcessors();
    }

    // 非同期処理を実装したクラス
    private static class CustomTPE extends ThreadPoolExecutor {

        public CustomTPE(int corePoolSize, int maximumPoolSize,
                         BlockingQueue<Runnable> queue) {
            // Threads above corePoolSize exit after 10 seconds idle.
            super(corePoolSize, maximumPoolSize, 10, TimeUnit.SECONDS, queue, threadFactory, rejectedHandler);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable t) {
            super.afterExecute(runnable, t);
            // t is non-null when run threw an unchecked exception or error; an ST_TPERunnable then
            // gets handledThrowable instead of completed.
            if(t!=null) {
                ST_Log.w("Get Throwable >> ");
                t.printStackTrace();

                if(runnable instanceof ST_TPERunnable) {
                    ((ST_TPERunnable) runnable).handledThrowable(t);
                }
            }else if(runnable instanceof ST_TPERunnable){
                ((ST_TPERunnable) runnable).completed();
            }
        }

        @Override
        protected void terminated() {
            super.terminated();
        }

        @Override
        protected void beforeExecute(Thread t, Runnable runnable) {
            if(runnable instanceof ST_TPERunnable){
                ((ST_TPERunnable)runnable).startExecute();
            }
            super.beforeExecute(t, runnable);
        }

    }
}
