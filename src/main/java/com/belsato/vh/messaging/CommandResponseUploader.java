/*
 * Singleton that sends stored command responses, skipping any already in flight. uploadResponses
 * reads saved responses, builds a row URI from each id, and starts a CommandResponseTask for every
 * URI not in pendingUris, then records that URI. onFinished removes the finished task's URI so a
 * later call can send that response again.
 */
package com.belsato.vh.messaging;

import android.content.Context;
import android.net.Uri;

import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.SavedCommandResponse;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;

import java.util.HashSet;
import java.util.Set;

public final class CommandResponseUploader implements NetworkTask.TaskListener {

	/**
	 * Keyed by row URI, e.g. the responses URI with "/42" appended for id 42; an entry means a
	 * task was sent and has not yet reported back.
	 */
	private HashSet<Uri> pendingUris =  new HashSet<Uri>();

    private static CommandResponseUploader instance;

    private CommandResponseUploader(){}

    public static synchronized CommandResponseUploader getInstance(){
        if(instance == null){
            instance = new CommandResponseUploader();
        }

        return instance;
    }

    public synchronized void uploadResponses(Context context, NetworkService service) {
        final Set<SavedCommandResponse> responses = new CommandsManager(context).getCommandResponses();
        Logger.i("CommandResponseUploader", "# of responses found: " + responses.size());

        for (SavedCommandResponse u : responses) {
            final long id = u.getId();
            final int msgId = u.getMessageId();
            final CommandResponse resp = u.getResponse();
            final Uri uri = Uri.withAppendedPath(VirtualHubProvider.getCommandResponsesUri(context), Long.toString(id));

            // Skips a response whose earlier task is still outstanding, so repeated calls do not
            // send duplicates.
            if(pendingUris.contains(uri)){
                Logger.d("CommandResponseUploader", uri + " is already pending, continue to next");
                continue;
            }

            CommandResponseTask task = new CommandResponseTask(context, resp, msgId, uri, service);
            task.addListener(this);
            task.send();

            // onFinished is not synchronized on the instance, so both sides guard the set with its
            // own monitor.
            synchronized(pendingUris){
            	pendingUris.add(uri);
            }
        }
    }

	@Override
	public void onFinished(NetworkTask task) {
		// Only CommandResponseTask carries a response URI; any other task type is ignored.
		if(task instanceof CommandResponseTask) {
			CommandResponseTask rTask = (CommandResponseTask) task;
            Logger.i("CommandResponseUploader", "command response completed for " + rTask.getResponseUri());
        synchronized(pendingUris){
        	pendingUris.remove(rTask.getResponseUri());
        }
		}
	}
}
