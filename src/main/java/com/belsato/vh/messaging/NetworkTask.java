/*
 * Base for outgoing network messages: a subclass builds the message in createMessage, and send()
 * queues it on NetworkService together with a completion listener, either one the subclass
 * assigned or defaultListener. The listener either notifies the registered TaskListeners or, on
 * failure, stops the service and sets an alarm to restart it. Failures are counted in the static
 * NetworkService.NUMBER_OF_ATTEMPTS, which all tasks share.
 */
package com.belsato.vh.messaging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;

import java.util.HashSet;
import java.util.Random;

public abstract class NetworkTask {

	private int retryCount = 0;
	protected Context context;
	private NetworkService networkService;
    protected Message2 message = null;
    protected DeviceInterface listener = null;
    public String tag;
    /**
     *  Listeners for network event completion.
     *
     */
    public interface TaskListener {

        /**
         *  Triggered after NetworkService has either successfully processed this task or
         *  has expired it.
         */
        public void onFinished(NetworkTask task);
    }

    /**
     * Because this is a set, registering the same listener twice still yields one onFinished call;
     * the order of calls is unspecified.
     */
    private HashSet taskListeners = new HashSet<>();

    protected final DeviceInterface defaultListener = new DeviceInterface() {

        @Override
        public final void onSuccess() {
            Logger.v(tag, String.format("%s with message id #%d completed successfully", message.getMessageType(), message.getId()));
			notifyListeners();
		}

		@Override
		public final void onFailure(int statusCode, String error) {
			// Up to three retries are scheduled while the shared counter is below 3; a retry
			// notifies no listeners, and giving up resets the counter for the next failure.
			if (NetworkService.NUMBER_OF_ATTEMPTS < 3) {
				NetworkService.NUMBER_OF_ATTEMPTS++;

                Logger.e(tag, String.format("%s with message id #%d failed (%d). retry attempt: (%d)", 
                    message.getMessageType(), message.getId(), statusCode, NetworkService.NUMBER_OF_ATTEMPTS));
				
				scheduleRetry();				
			} else {
                Logger.i(tag, String.format("maximum retries attempt reached for message id #%d , giving up.", message.getId()));
				NetworkService.NUMBER_OF_ATTEMPTS = 0;
                notifyListeners();
            }
		}
    };

    /**
     * Stops the network service and schedules it to restart after a random delay of up to 30 seconds.
     *
     */
    protected final void scheduleRetry(){

    	final int WAIT_TIME = 10;
 		long timeToRetry = 0;
    	Intent intent = new Intent(context,NetworkService.class);
		intent.putExtra("RetryAfterSomeTime", WAIT_TIME);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		networkService.stopService(intent);
		
		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		timeToRetry = System.currentTimeMillis();
		Random r = new Random();
		// nextInt(30) yields 0 to 29, so the delay is a whole number of seconds from 0 to 29000
		// ms; for example, 12 gives a retry 12000 ms after now.
		int interval = r.nextInt(30) * 1000;
		Logger.w(tag, "Random till 30 sec in ms:"+interval);
		timeToRetry = timeToRetry + interval;
		Logger.w(tag, "Network service will retry at:"+timeToRetry);
		// RTC_WAKEUP takes wall-clock time, matching currentTimeMillis above, and wakes the device
		// to start the service.
		alarmManager.set(AlarmManager.RTC_WAKEUP, timeToRetry,pi);
	}
    
    public NetworkTask(Context context, NetworkService networkService) {
		this(context, networkService, null);
	}
    private NetworkTask(Context context, NetworkService networkService, DeviceInterface listener) {
        this.context = context;
        this.networkService = networkService;
        this.listener = null;
        // The tag is the runtime subclass name, e.g. "AckTask", so log lines name the concrete
        // task.
        this.tag = this.getClass().getSimpleName();
    }

    public final void addListener(TaskListener listener) {
        taskListeners.add(listener);
    }

    public final void send() {
        // The built message is cached, so a later send reuses the same message and id; if
        // createMessage returns null, nothing is queued and no listener is ever notified.
        if (null == message) { message = createMessage(context); }

        if (null != message) {
            networkService.queueMessage(message, (null == listener) ? defaultListener : listener);
        }
    }

    /**
     *  @return null if there is no message to send.
     */
    public abstract Message2 createMessage(Context context);

    /**
     *  Triggers the onFinished() call in each listener that has registered
     *
     */
    protected void notifyListeners() {
        for (Object l : taskListeners) ((TaskListener) l).onFinished(this);
    }
}
