/*
 * Process-wide singleton that runs MyHttpTask jobs on a fixed pool of five threads. make either
 * wraps a request in a new task or takes a ready one, submits it and returns its Future. Tasks
 * beyond five wait in the executor's queue.
 */
package net.valvarex.android.stylitics.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MyHttpManager{

    private static final int POOL_SIZE = 5;
    private static MyHttpManager mInstance;
    private ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE);

    private MyHttpManager() {
    }

    public static synchronized MyHttpManager getInstance() {
        if (mInstance == null)
            mInstance = new MyHttpManager();
        return mInstance;
    }

    /**
     * Cancelling the returned Future with interruption makes the task's read loop stop and hand
     * the callback a null buffer.
     */
    public Future<?> make(HttpRequest httpRequest, MyHttpTask.HttpTaskCallbacks uploadCallbacks, Object tag, int serviceId){
        MyHttpTask uploadTask = new MyHttpTask(httpRequest, uploadCallbacks, tag, serviceId);
        return mExecutor.submit(uploadTask);
    }

    public Future<?> make(MyHttpTask uploadTask){
        return mExecutor.submit(uploadTask);
    }

}
