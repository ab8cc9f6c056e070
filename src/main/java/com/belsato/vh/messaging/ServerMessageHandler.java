package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.device.model.Command;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;

import java.util.Locale;

/**
 * Dispatches a server command by type. SENSOR commands are stored, DA commands go to the device's
 * adapter, HUB is ignored, and any other type gets a FAILED response.
 */
public final class ServerMessageHandler {
	
	public int handleMessage(Context context, Message2 input){
		final int messageId = input.getId();
		// The input must carry a command; it is used without a null check.
		final Command c = input.getCommand();
		Logger.d("ServerMessageHandler", "Received command from server: " + " " + c);
		
		switch (c.getCommandType()) {
        case SENSOR: {
        	final CommandResponse sensorResp = new CommandResponse();
        	// A null from addCommand means the command was not stored. Only then is a FAILED
        	// response stored and sent.
        	if (new CommandsManager(context).addCommand(c.getCommand(), messageId, c.getSensorId()) == null) {
        		final String s = "Failed to accept sensor command";
        		Logger.e("ServerMessageHandler", s);
        		sensorResp.setResponseType(ActionResult.FAILED);
        		sensorResp.setDescription(s);
        		sendResponse(context, c.getSensorId(), messageId, sensorResp);
        		break;
        	}
        	
            Logger.d("ServerMessageHandler", 
            			String.format("sensor command (%d) has been received for %d", messageId, c.getSensorId()));
            sensorResp.setResponseType(ActionResult.SUCCESS);
            break;
        }
        case DA:
        	CommandResponse resp = null;
        	// Any failure inside, including an unknown sensor or adapter, ends in the catch, so a
        	// FAILED response is still sent.
        	try{
	        	final MedicalDevice d = new DeviceManager(context).findBySensorId(c.getSensorId());
	        	if(d == null) throw new IllegalArgumentException("Unknown Sensor");
	        	
	        	final CommandsAdapter adapter = getAdapter(context, d);
	        	if(adapter == null) throw new ClassNotFoundException("Unknown Device Adapter");
	        	
	        	resp = adapter.sendCommand(c.getCommand(), d.getAddress());
	        	// A null from the adapter becomes a FAILED response.
	        	if(resp == null) {
	        		resp = new CommandResponse();
	        		resp.setResponseType(ActionResult.FAILED);
	        		resp.setDescription("DA commands not supported");
	        	}
        	}catch(Exception ex) {
        		String s = String.format(Locale.US, "Failed to process DA command with msgId (%d)- %s", messageId, ex.getMessage());
        		Logger.e("ServerMessageHandler", s);
        		resp = new CommandResponse();
        		resp.setResponseType(ActionResult.FAILED);
        		resp.setDescription(s);
        	}
        	// Every path through the DA case stores exactly one response.
        	sendResponse(context, c.getSensorId(), messageId, resp);
        	break;
        case HUB:
        	break;
        default:
        	final String s = "Command is not supported";
        	Logger.w("ServerMessageHandler", s);
        	final CommandResponse failedResp = new CommandResponse();
        	failedResp.setResponseType(ActionResult.FAILED);
        	failedResp.setDescription(s);
        	sendResponse(context, c.getSensorId(), messageId, failedResp);
        	break;
		}
		
		// Always 0 whatever the outcome; results reach the server only through stored responses.
		return 0;
	}
	
	/**
	 * Stores the command response and starts the network service to send it.
	 * 
	 * @param context The android context.
	 * @param sensorId The sensor ID associated with this command response.
	 * @param messageId The command response message id, as according to the command type.
	 * @param cmdResponse The command response itself.
	 */
	private static void sendResponse(Context context, long sensorId, int messageId, CommandResponse cmdResponse){
		// The response is stored before the service starts, so the service finds it when it runs.
		new CommandsManager(context).addCommandResponse(cmdResponse.getResponseType(), 
														cmdResponse.getResponse(), 
														cmdResponse.getDescription(), 
														sensorId, 
														messageId);
		NetworkService.start(context);
	}
	
	/**
	 * Retrieves the appropriate command adapter, given the device with its 
	 * discrete adapter class name.
	 * 
	 * @param context The android context.
	 * @param d The medical device associated with this command.
	 * @return A reference to the appropriate commands adapter.
	 */
	private synchronized CommandsAdapter getAdapter(Context context, MedicalDevice d) {
		return com.belsato.vh.content.AdapterRegistry.getInstance(context).getCommandsAdapter(d.getDiscreteAdapterClassName());
	}
}
