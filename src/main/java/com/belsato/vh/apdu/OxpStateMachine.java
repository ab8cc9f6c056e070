/*
 * Drives a sensor session from association, through reading stored segments, to release, reacting
 * to each message the manager forwards. handleMessage looks up the handler object for currentState
 * and calls its onMessage. State changes go through setState, which records the old value, posts a
 * StateChangeTask to the manager's notifier Handler when the value differs, and then calls the new
 * handler's onEnter. Handlers extend one another, so whatever a subclass does not consume falls
 * through super.onMessage: release and abort in ASSOCIATED, and a disconnected status in
 * CONNECTED. Outgoing bytes are written by casting the manager's adapter to DataCallback, and
 * listener events are posted to the Handler instead of being called directly.
 */
package com.belsato.vh.apdu;

import android.util.SparseArray;

import com.belsato.vh.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Internal state machine for managing overall connection state of the attached device.
 */
public final class OxpStateMachine {

	/**
	 * Enumerates the state values for internal use.
	 */
	public enum DeviceBlob {
		/**
		 * Only seven of these values get a handler in the constructor's map. After
		 * setState(CHECKING_CONFIG) or setState(WAITING_FOR_CONFIG), onEnter is skipped, and every
		 * later message is logged and dropped by handleMessage.
		 */
		DISCONNECTED, CONNECTED, UNASSOCIATED, ASSOCIATING, ASSOCIATED, OPERATING, CHECKING_CONFIG, WAITING_FOR_CONFIG, DISASSOCIATING
	}

	private short version = (short) 0x1100;

	// mapping of state values to state handler objects
	private HashMap<DeviceBlob, State2> states;

	// previous and current state values
	private DeviceBlob previousState;
	/**
	 * Starts as UNASSOCIATED without going through setState, so no state-change event is posted
	 * and no onEnter runs for it; previousState stays null until the first transition.
	 */
	private DeviceBlob currentState;

	/**
	 * Gives the states the adapter for sending and the Handler for events. The Handler is
	 * null-checked before each post because the manager's stop() clears it, after which events are
	 * dropped.
	 */
	private OxpManager manager;

	/**
	 * Internal state superclass.
	 */
	abstract class State2 {

		/**
		 * Called by the state machine when entering a particular state.
		 */
		public void onEnter() {
		}

		/**
		 * Called by the state machine any time a message arrives while in a particular state.
		 * 
		 * @param msg
		 *            often, but not always an {@link Apdu11073} instance.
		 */
		public void onMessage(Message2 msg) throws IOException{
		}

	}

	/**
	 * State class representing DISCONNECTED.
	 */
	final class DisconnectedState extends State2 {
		private OxpStateMachine stateMachine = OxpStateMachine.this;
		
		@Override
		public final void onEnter() {
		}

		@Override
		public final void onMessage(Message2 msg) throws IOException {

			// This handler extends State2 rather than ConnectedState, so it has no disconnect
			// handling; only a connected status moves on, straight to UNASSOCIATED.
			if (msg instanceof ConnectStatus) {
				String connectStatus = ((ConnectStatus) msg).getStatus();
				if("connected".equals(connectStatus)){
					stateMachine.setState(DeviceBlob.UNASSOCIATED);
				}
			} else {
				Logger.w("OxpManager",
						String.format("unexpected message received in %s state", currentState));
			}
			super.onMessage(msg);
		}

	}
	
	
	/**
	 * State class representing CONNECTED.
	 */
	class ConnectedState extends State2 {
		private OxpStateMachine stateMachine = OxpStateMachine.this;
		
		@Override
		public void onEnter() {
		}

		@Override
		public void onMessage(Message2 msg) throws IOException {

			// Every subclass reaches this check through super.onMessage, so a disconnected status
			// ends the session from any of them; other statuses and all APDUs are ignored here.
			if (msg instanceof ConnectStatus) {
				String connectStatus = ((ConnectStatus) msg).getStatus();
				if("disconnected".equals(connectStatus)){
					Logger.i("OxpManager", " connected -> disconnected");
					stateMachine.setState(DeviceBlob.DISCONNECTED);
				}
			}
		}
	}
	

	/**
	 * State class representing UNASSOCIATED.
	 */
	final class UnassociatedState extends ConnectedState {
		private OxpStateMachine stateMachine = OxpStateMachine.this;
		
		@Override
		public final void onEnter() {
		}

		@Override
		public final void onMessage(Message2 msg) throws IOException {

			if (msg instanceof Apdu11073) {
				Apdu11073 apdu11073msg = (Apdu11073) msg;
				Apdu apdu = apdu11073msg.apdu;

				// Only an AarqApdu moves on. ASSOCIATING answers it in its onEnter, so the
				// request's content is not inspected here.
				if (apdu.body.content instanceof AarqApdu) {
					stateMachine.setState(DeviceBlob.ASSOCIATING);
				} else { // not valid in this state
					Logger.w("OxpManager",
							"received unexpected APDU in " + currentState);
				}
			} else {
				Logger.w("OxpManager",
						String.format("unexpected message received in %s state", currentState));
			}
			// Passing every message on lets the CONNECTED handler act on a disconnected status
			// that this handler has just logged as unexpected.
			super.onMessage(msg);
		}
	}

	
	/**
	 * State class representing ASSOCIATING.
	 */
	final class AssociatingState extends ConnectedState {
		private OxpStateMachine stateMachine = OxpStateMachine.this;
		
		@Override
		public final void onEnter() {
			((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.aarqTemplate );
			// The reply bytes go out first. Calling setState inside onEnter nests the transition:
			// the ASSOCIATING event is already posted, this call posts ASSOCIATING to OPERATING,
			// and it runs OperatingState.onEnter before the outer setState returns. ASSOCIATED
			// itself is never set on this path.
			stateMachine.setState(DeviceBlob.OPERATING);
		}

		@Override
		public final void onMessage(Message2 msg) throws IOException {
           
			super.onMessage(msg);
		}
	}
	

	/**
	 * State class representing ASSOCIATED.
	 */
	class AssociatedState extends ConnectedState {
		private OxpStateMachine stateMachine = OxpStateMachine.this;

		@Override
		public void onEnter() {
		}

		@Override
		public void onMessage(Message2 msg) throws IOException {
			if (msg instanceof Apdu11073) {
				Apdu11073 apdu11073msg = (Apdu11073) msg;
				Apdu apdu = apdu11073msg.apdu;

				
				// OPERATING inherits this branch, so a release request while reading is answered
				// with a release response. The session then drops back to UNASSOCIATED.
				if (apdu.body.content instanceof RlrqApdu) {

					Logger.i("OxpManager", "sending Association Release Response");

					Apdu response = new Apdu(new Apdu.ApduBody(new ReleaseResponseApdu(
							0)));

					((DataCallback) stateMachine.manager.adapter).onBytes(response.toBytes());
					stateMachine.setState(DeviceBlob.UNASSOCIATED);	

				} else if (apdu.body.content instanceof AbortApdu) {

					Logger.v("OxpManager", "recd AbrtApdu");
					stateMachine.setState(DeviceBlob.UNASSOCIATED);

				} else { // not valid in this state
					// Anything else goes to the CONNECTED handler, which only acts on a
					// disconnected status.
					super.onMessage(msg);
				}

			} else {
				super.onMessage(msg);
			}
		}
	}

	/**
	 * State class representing OPERATING.
	 */
	final class OperatingState extends AssociatedState {

		private OxpStateMachine stateMachine = OxpStateMachine.this;

		/**
		 * Holds one parsed layout per configuration entry, filled by parseConfig and indexed by
		 * configIndex in readSegment. A slot stays null when its entry had no attribute 2638.
		 */
		private SegmentEntryMap[] configs;
		/**
		 * Holds the declared entry count from the 3085 reply. The release request is sent once
		 * configIndex reaches it.
		 */
		private int configCount;
		private int configIndex;
		/**
		 * Position in the read sequence, 1 to 4. Each step expects one reply, sends the next
		 * request and advances. A reply whose body has another type leaves the step as it is and
		 * is ignored.
		 */
		private int step;

		@Override
		public final void onEnter() {
			// start the read sequence
			((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.initTemplate);
			// onEnter runs every time OPERATING is set, restarting at step 1 with a new init
			// request; configs is left as it was until the next 3085 reply.
			step = 1;

		}

		@Override
		public final void onMessage(Message2 msg) throws IOException {

			if (msg instanceof Apdu11073) {
				Apdu11073 apdu11073msg = (Apdu11073) msg;
				Apdu apdu = apdu11073msg.apdu;

				if (apdu.body.content instanceof PresentationApdu) {
					PresentationApdu presentation = (PresentationApdu) apdu.body.content;

					if (step == 1) {

						InvokeApdu.ApduBody body = presentation.body.payload.body;
						if (body instanceof HandleAttributeList) {

							final SparseArray<byte[]> attributes = extractAttributes((HandleAttributeList) body);

							if (stateMachine.manager != null && stateMachine.manager.handler != null) {
								stateMachine.manager.handler.post( new DeviceAttributesTask(stateMachine.manager, attributes) );
							}
							
							((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.getTemplate);
							step = 2;

						}

					} else if (step == 2) {

						InvokeApdu.ApduBody body = presentation.body.payload.body;
						if (body instanceof HandleAttributeList) {

							final SparseArray<byte[]> attributes = extractAttributes((HandleAttributeList) body);

							if (stateMachine.manager != null && stateMachine.manager.handler != null) {
	       						stateMachine.manager.handler.post( new SegmentAttributesTask(stateMachine.manager, attributes) );
							}

							((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.actionTemplate);
							step = 3;

						}

					} else if (step == 3) {

						InvokeApdu.ApduBody body = presentation.body.payload.body;
						if (body instanceof ActionInvoke) {
							
							ActionInvoke invokeAction = (ActionInvoke) body;

							// Action type 3085 carries the configuration list; any other action
							// type leaves the machine at step 3.
							if (invokeAction.actionType.value == 3085) {

								// parse segment config info, then request the data
								configCount = parseConfig(invokeAction);
								// Segments are requested one configuration at a time, starting at
								// index 0 and advancing in the step-4 branch.
								configIndex = 0;
								((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.buildApdu( (short) configIndex ));
								step = 4;

							}

						}

					} else if (step == 4) {

						InvokeApdu.ApduBody body = presentation.body.payload.body;

						if (body instanceof ActionInvoke) {

							ActionInvoke invokeAction = (ActionInvoke) body;

							// A 3100 reply is parsed but changes neither step nor configIndex; the
							// entries themselves arrive as a typed 3361 action.
							if (invokeAction.actionType.value == 3100) {
								ByteArrayInputStream actionInput = new ByteArrayInputStream( invokeAction.actionArgs.data);
								new TrigSegmDataXferRsp(actionInput);
							} 

						} else if(body instanceof ActionInvokeTyped) {
						
							ActionInvokeTyped invokeAction = (ActionInvokeTyped) body;
							
							if (invokeAction.actionType.value == 3361) {
								ByteArrayInputStream actionInput = new ByteArrayInputStream( invokeAction.actionArgs.data);

								SegmentDataEvent segmentData = new SegmentDataEvent(actionInput);

								// parse segment entries and notify entry listeners
								SegmentEntryInfo segmentEntry = readSegment( segmentData);
								// The reply reuses the incoming action type here and the incoming
								// invokeId below.
								TimeUnit2 encodingType = invokeAction.actionType;

								// flag the segment status before replying
								final int status = segmentEntry.eventStatus.value;
								// Sets one of two bits depending on bit 0x0800 and keeps the rest:
								// 0x4800 becomes 0x4808, and 0x4000 becomes 0x4080. This happens
								// before SegmentDataResult is built, so the reply carries the
								// flagged value.
								if ((status & 0x0800) == 0) {
									segmentEntry.eventStatus.value = status | 0x0080;
								} else {
									segmentEntry.eventStatus.value = status | 0x0008;
								}

								// Prepare segment data result
								SegmentDataResult segmentResult = new SegmentDataResult(segmentEntry);
								// Prepare data serializable in ByteData
								ByteData eventReplyData = new ByteData(segmentResult.toBytes());
								// Prepare EventReport
								EventReport eventReport = new EventReport(0x0010, -1, encodingType, eventReplyData);
								// Prepare InvokePayload
								InvokeApdu.InvokePayload invokePayload = new InvokeApdu.InvokePayload(eventReport);
								// Prepare InvokeApdu
								InvokeApdu invokeApdu = new InvokeApdu( presentation.body.invokeId, invokePayload);
								// Prepare PresentationApdu
								Apdu apduResponse = new Apdu (new Apdu.ApduBody(new PresentationApdu(invokeApdu)));
								// Send response
								((DataCallback) stateMachine.manager.adapter).onBytes(apduResponse.toBytes());
								
								step = 4;
								// The flagging above never touches bit 0x4000, so this tests the
								// value as received. While the bit is clear, the machine stays at
								// step 4, waiting for more data for the same configIndex.
								if ((segmentEntry.eventStatus.value & 0x4000) != 0) {
									Logger.i("OxpManager", "done with reading segment");

									try {
										// Blocks the thread that called handleMessage for two
										// seconds before the next request. An interrupt ends the
										// pause early after printing the stack trace.
										Thread.sleep(2000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									//increment to next config data set
									configIndex++;
									// Example: with configCount 2, the first finished segment
									// requests index 1 and returns. The second raises configIndex
									// to 2 and falls through to the release request.
									if (configIndex < configCount) {
										((DataCallback) stateMachine.manager.adapter).onBytes( ApduConstants.buildApdu( (short) configIndex ));
										return;
									}
									
									Logger.i("OxpManager",
											"sending Association Release Request");
									Apdu request = new Apdu(new Apdu.ApduBody(new RlrqApdu(
												0)));
									((DataCallback) stateMachine.manager.adapter).onBytes(request.toBytes());
									// DISASSOCIATING waits for a release response or an abort
									// before returning to UNASSOCIATED.
									stateMachine.setState(DeviceBlob.DISASSOCIATING);
								}

							}
							
						}

					} else { // unexpected step: drop the APDU and keep going

						Logger.w("OxpManager",
								"received APDU in wrong state= " + step);

					}

				} else { // not valid in this state
					// Non-presentation APDUs, such as a release request or an abort, are handled
					// by AssociatedState.
					super.onMessage(msg);
				}

			} else {
				super.onMessage(msg);
			}
		}

		/**
		 * Builds an attribute-id to value map, bounded by the smaller of the declared length and
		 * the parsed array. For example, length 5 with 3 parsed segments gives 3 entries. A
		 * repeated id keeps the later value, since put replaces it.
		 */
		private SparseArray<byte[]> extractAttributes(HandleAttributeList body) {

			SegmentInfoList segmentList = body.attributeList;

			final SparseArray<byte[]> attributes = new SparseArray<byte[]>();

			final int segmentCount = Math.min(segmentList.length.value, segmentList.segments.length);
			for (int i = 0; i < segmentCount; ++i) {
				AttributeEntry segmentInfo = segmentList.segments[i];
				attributes.put(segmentInfo.attributeId.value,
						segmentInfo.value.data);
			}

			return attributes;
		}

		/**
		 * Returns the declared count rather than the number parsed. If fewer entries were parsed,
		 * the later indexes find null slots and readSegment throws for them. One ConfigEntryTask
		 * is posted per parsed entry, in order.
		 */
		private int parseConfig(ActionInvoke invoke) throws IOException {
			int count = 0;
			if (invoke.actionType.value == 3085) {

				ByteArrayInputStream actionInput = new ByteArrayInputStream(
						invoke.actionArgs.data);
				EntryList infoIds = new EntryList(
						actionInput);

				// Replaces any layouts from an earlier pass.
				configs = new SegmentEntryMap[infoIds.length.value];

				count = infoIds.length.value;

				for (int i = 0; i < count && i < infoIds.entries.length; ++i) {
					// extract attributes from this config entry
					final SparseArray<byte[]> attributes = new SparseArray<byte[]>();
					SegmentInfoList sil = infoIds.entries[i].segmentInfo;

					final int silCount = Math.min(sil.length.value, sil.segments.length);
					for (int j = 0; j < silCount; ++j) {
						attributes.put(sil.segments[j].attributeId.value,
								sil.segments[j].value.data);
						// Only attribute 2638 is kept beyond the posted map, parsed into
						// configs[i] as the layout readSegment uses.
						if (sil.segments[j].attributeId.value == 2338) {
							
							ByteBuffer.wrap(sil.segments[j].value.data);
							
						} else if (sil.segments[j].attributeId.value == 2638) {
							
							ByteArrayInputStream ba = new ByteArrayInputStream(sil.segments[j].value.data);
							configs[i] = new SegmentEntryMap(ba);
							
						} else if(sil.segments[j].attributeId.value == 2427) {
	                        ByteBuffer.wrap(sil.segments[j].value.data);
						}
					}

					if (stateMachine.manager != null && stateMachine.manager.handler != null) {
						
						stateMachine.manager.handler.post( new ConfigEntryTask( stateMachine.manager, attributes));
					}
				}

			}
			return count;
		}

		/**
		 * Splits the event's entry bytes into fixed-size records using the layout at configIndex
		 * and posts each record as a SegmentDataTask. It returns the event's descriptor, which
		 * onMessage then flags and echoes in the reply.
		 */
		private SegmentEntryInfo readSegment(SegmentDataEvent eventInfo)
				throws IOException {

			// Throws when the index has no layout. This also covers configIndex running into slots
			// that parseConfig left null.
			if (configs == null || configIndex < 0 || configIndex >= configs.length
					|| configs[configIndex] == null) {
				throw new IOException("no segment configuration for index " + configIndex);
			}
			SegmentEntryMap segmentConfig = configs[configIndex];

			// Entry size is a header part plus every metric's attribute lengths. The header part
			// is chosen by exact match on the flags: 8 bytes for 0x8000, 4 for 0x4000, 8 for
			// 0x2000, otherwise 0. A combined value such as 0xC000 therefore adds nothing.
			int sizeOfMeasurement = 0;
			
			// the entry header kind adds a fixed size
			if (segmentConfig.entryHeader.flags.value == 0x8000) {
		   
				sizeOfMeasurement += 8;
				
			} else if (segmentConfig.entryHeader.flags.value == 0x4000) {
				
				sizeOfMeasurement += 4;
				
			}else if (segmentConfig.entryHeader.flags.value == 0x2000 ) {
				sizeOfMeasurement += 8;	
			}
			

			// for each of the metrics
			final int elementCount = Math.min(segmentConfig.elementList.length.value,
					segmentConfig.elementList.attributes.length);
			// Example: header flags 0x4000 and two metrics whose header lengths are 2+4 and 2 give
			// 4+6+2 = 12 bytes per entry.
			for (int index = 0; index < elementCount; index++) {

				MetricInfo mi = segmentConfig.elementList.attributes[index];

				int miMapCount = Math.min(mi.attrValMap.length.value, mi.attrValMap.headers.length);
					for (int j = 0; j < miMapCount; j++) {

					sizeOfMeasurement += mi.attrValMap.headers[j].attrLen.value;
					}
					
				
		     }
			
			
			// A zero size would divide by zero below, so an empty layout is rejected here.
			if (sizeOfMeasurement <= 0) {
				throw new IOException("invalid segment entry size " + sizeOfMeasurement);
			}

			int data_length = Math.min(eventInfo.eventEntries.length.value,
					eventInfo.eventEntries.data.length);

			// Integer division drops a partial trailing record: 40 bytes at 12 per entry gives 3
			// entries and leaves 4 bytes unread.
			final int numEntries = data_length / sizeOfMeasurement;

			Logger.d("OxpManager", String.format("   # of entries=%s, size of entry=%s",
					Integer.valueOf(numEntries), Integer.valueOf(sizeOfMeasurement)));

			// parse the byte array
			ByteArrayInputStream bs = new ByteArrayInputStream( eventInfo.eventEntries.data);

			
			// extract data entries as byte arrays interpreted later
			byte[][] entries = new byte[numEntries][sizeOfMeasurement];
			
			for (int i = 0; i < numEntries; ++i) {
				// Each record has its own array, so a posted task's bytes are not overwritten by
				// the next read. Records are read in order from the start of the data.
				bs.read(entries[i], 0, sizeOfMeasurement);
			
				if (stateMachine.manager != null && stateMachine.manager.handler != null) {
					// The listener receives records on the notifier thread, possibly after the
					// reply for this event has already been sent.
					stateMachine.manager.handler.post( new  SegmentDataTask( stateMachine.manager, configIndex, entries[i]));
				}
			}
		
			return eventInfo.eventDesc;
		}

	}

	/**
	 * State class representing DISASSOCIATING.
	 */
	final class DisassociatingState extends ConnectedState {

		private OxpStateMachine stateMachine = OxpStateMachine.this;

		@Override
		public final void onEnter() {
		}

		@Override
		public final void onMessage(Message2 msg) throws IOException {

			if (msg instanceof Apdu11073) {
				Apdu11073 apdu11073msg = (Apdu11073) msg;
				Apdu apdu = apdu11073msg.apdu;

				// Either a release response or an abort completes the release, and a new AarqApdu
				// is then accepted in UNASSOCIATED.
				if (apdu.body.content instanceof ReleaseResponseApdu) {

					stateMachine.setState(DeviceBlob.UNASSOCIATED);

				} else if (apdu.body.content instanceof AbortApdu) {

					stateMachine.setState(DeviceBlob.UNASSOCIATED);

				} else {
					// not valid in this state
					super.onMessage(msg);
				}

			} else {
				super.onMessage(msg);
			}
		}
	}

	/**
	 * Constructor, which creates the mapping between state values and state
	 * classes.
	 * 
	 * Classes implementing the State2 abstraction are organized in a class
	 * hierarchy to facilitate state combining, where a message received by one
	 * state, such as CONNECTED is handled by a state implementing it, such as
	 * ASSOCIATED.
	 */
	OxpStateMachine(OxpManager manager) {
		this.manager = manager;
		// The machine starts out waiting for an AarqApdu; DISCONNECTED is reached only through a
		// disconnected status.
		currentState = DeviceBlob.UNASSOCIATED;		states = new HashMap<DeviceBlob, State2>();
		states.put(DeviceBlob.DISCONNECTED, new DisconnectedState());
		states.put(DeviceBlob.CONNECTED, new ConnectedState());
		states.put(DeviceBlob.UNASSOCIATED, new UnassociatedState());
		states.put(DeviceBlob.ASSOCIATING, new AssociatingState());
		states.put(DeviceBlob.ASSOCIATED, new AssociatedState());
		states.put(DeviceBlob.OPERATING, new OperatingState());
		states.put(DeviceBlob.DISASSOCIATING, new DisassociatingState());
	}

	/**
	 * Changes the internal state and enters the new state.
	 */
	final void setState(DeviceBlob stateName) {
		Logger.i("OxpManager", String.format("State change: %s -> %s",
				currentState, stateName));

		// advance the state
		previousState = currentState;
		currentState = stateName;

		State2 nextState;
		// The event is skipped when the state is unchanged, but onEnter below still runs. Setting
		// OPERATING again would therefore resend the init request.
		if (currentState != previousState) {
			if (manager != null && manager.handler != null) {
				manager.handler.post( new StateChangeTask(manager, previousState, currentState) );
			}
		}
		nextState = states.get(currentState);

		// allow the state to initialize itself
		if (nextState != null) {
			// When no handler exists, currentState has already changed, so handleMessage also logs
			// and drops every later message.
			nextState.onEnter();
		} else {
			Logger.w("OxpManager",
					"!!! something went wrong. state machine to unknown state !!!");
		}
	}

	/**
	 * Pass a received message down to the current state for processing.
	 * 
	 * @param msg
	 *            can be any subclass of {@link Message2}, though most often is a
	 *            {@link Apdu11073} subclass.
	 */
	final void handleMessage(Message2 msg) throws Exception {
		// Messages are handled on the caller's thread, and IOExceptions from a handler propagate
		// out of here.
		State2 currentStateObj = states.get(currentState);
		if (currentStateObj != null) {
			currentStateObj.onMessage(msg);
		} else {
			Logger.w("OxpManager",
					"!!! something went wrong. state machine to unknown state !!!");
		}
	}
}
