/*
 * Models one remote receiver that the app pairs with and then controls by signed, encoded HTTP
 * POST requests to its /companion path. Associate starts a background thread that runs a pairing
 * request, stores the companion ID and key from the reply, then sends a hello to learn the request
 * sequence number. After that, commands go into a bounded queue. A consumer thread sends them one
 * at a time, and a second thread queues a listen command every few minutes. Progress and errors
 * reach the listener through a Handler and reach the app as ordered broadcasts. The enabled flag,
 * the associated flag and a non-null sequence must all hold for either worker thread to keep
 * running.
 */
package com.att.uverseconnected;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParserException;

public class SetTopBox {
	private static final String TAG = "SetTopBox";
	private static final long serialVersionUID = 1L;

	public static final String STB_STATE_EXTRA = "STB_STATE_EXTRA";
	/**
	 * Action of the ordered broadcast that setState sends on every state change, with the new
	 * STBState under STB_STATE_EXTRA.
	 */
	public static final String STB_STATE_INTENT = "com.att.uverseconnected.intent.action.STB_STATE_ACTION";
	
	/**
	 * Applied as both the connect and the read timeout of every HTTP request made by
	 * sendCommand(String, String).
	 */
	private static final int SOCKET_TIMEOUT = 30 * 1000; // 30 seconds
	
	private static boolean isNullOrEmpty(final String string) {
		return string == null || string.equals("");
	}

	/**
	 * Routes results from worker threads to the listener by posting Runnables to the Handler, so
	 * listener callbacks run on the Handler's thread rather than the worker's.
	 */
	private class AsyncActionCallbackHelper {
		Handler handler;
		SetTopBoxListener listener;

		public AsyncActionCallbackHelper(Handler handler,
				SetTopBoxListener listener) {
			this.handler = handler;
			this.listener = listener;
		}

		public void sendActionCommandResponse(final UVCBaseCommand Command) {
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						listener.onCommandResponse(Command);
					}
				});
			}
		}

		/**
		 * Moves the state to AssociateFailed at once, on the calling thread. The associated and
		 * enabled flags are reset later, on the Handler thread, and only when a listener exists.
		 */
		public void sendActiononSTBError(final UVCException e) {
			sendActionSTBStateChanged(STBState.AssociateFailed);
			Log.d(TAG, "STB Error: " + e.getMessage() + " UVC Error code: " + e.getErrorCode());
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						setCurrentlyAssociated(false);
						setEnabled(true);
						listener.onSetTopBoxError(e);
					}
				});
			}
		}

		/**
		 * setState runs on the calling thread, so the broadcast and the stored state change before
		 * the listener hears about it.
		 */
		public void sendActionSTBStateChanged(final STBState state) {
			setState(state);
			if (listener != null) {
				handler.post(new Runnable() {
					public void run() {
						listener.onSTBStateChanged(state);
					}
				});
			}
		}
	};

	private class AssociateThread extends Thread {
		AsyncActionCallbackHelper callbackhelper;
		SetTopBox current;

		AssociateThread(AsyncActionCallbackHelper callbackhelper,
				SetTopBox current) {
			this.callbackhelper = callbackhelper;
			this.current = current;
			setName("AssociateThread");
		}

		/**
		 * Runs pairing, then hello, then thread start-up. On every failure path retry stays true
		 * and the check after the try block returns, so the loop body runs at most once.
		 */
		public void run() {
			Log.d(TAG, "In Associate() - doing DCMUseStbRequest");
			boolean retry = true;
			while (retry) {
				try {
					callbackhelper
							.sendActionSTBStateChanged(STBState.AssociateStarting);
					DCMUseStbRequest useStbRequest = new DCMUseStbRequest(
							current);
					Log.d(TAG, "useSTBRequest: " + useStbRequest.writer.toString());
					useStbRequest.send();
					// The response is parsed against the expected root element name;
					// processResponse returns false for both generic errors and nonce or code
					// errors, which are told apart below.
					DCMResponse Stbresponse = new DCMResponse(useStbRequest.result, "dcmUseStbResponse");
					
					// Begin Parse the DCMResponse Object
					if (Stbresponse.processResponse()) {
						Log.d(TAG, "Processing successfull UseSTBResponse");
						setClientVersion(Stbresponse.clientVersion);
						// A successful response with an empty pairing set is reported as error 202
						// and leaves retry true, so the thread ends after the error.
						if (Stbresponse.pairingSet == null
								|| Stbresponse.pairingSet.length() < 1) {
							callbackhelper
									.sendActiononSTBError(new UVCException(
											"Bad pairingSet: "
													+ useStbRequest.result, 202));
						} else {
							setPairingSet(Stbresponse.pairingSet);
							// Associate is successful at this point, so exit
							// retry loop to complete the discovery
							retry = false;
							// The passcode is cleared on success and on every handled failure, so
							// a later attempt needs a fresh one from setPasscode.
							current.setPasscode(null);
						}
					} else {
						Log.d(TAG, "Processing unsucessfull UseSTBResponse");
						if(Stbresponse.genericError != DCMResponse.GenericError.noError) {
							// We got one of the GenericError responses back, pass up an appropriate error
							if(Stbresponse.genericError == DCMResponse.GenericError.invalidSessionId) {
								// Code "4.2.18" inside an invalid-session reply is raised as 206;
								// any other invalid session becomes 104, and every other generic
								// error becomes 404. The catch block below reports them.
								if("4.2.18".equals(Stbresponse.code)) {
									// Got back an invalidSessionID because the STB is disabled 
									throw new UVCException("Disabled STB", 206);
								}
							
								Log.d(TAG,
										"Invalid Session ID response from server - resetting discovery state to nonInitalized");
								throw new UVCException("Invalid Session",104);
							} else {
								Log.e(TAG, "Got " + Stbresponse.genericError.toString() + " from server: Request XML: " + useStbRequest.writer.toString() + " Response XML: " + useStbRequest.result);
								throw new UVCException("Got " + Stbresponse.genericError.toString() + " invalidInput from server",404);
							}
						} else if (!Stbresponse.nonceRequired
						&& !Stbresponse.code.equalsIgnoreCase("2.3.19")) {
							// if the code is 5.0.9 or 5.0.8 we've got a bad nonce,
							if (Stbresponse.code.equals("5.0.9") || Stbresponse.code.equals("5.0.8")) {
								// This branch runs when no nonce is required and the code is not
								// "2.3.19". Codes 5.0.9 and 5.0.8 map to 203, 4.2.23 maps to 204,
								// and all others map to 202.
								callbackhelper.sendActiononSTBError(new UVCException(Stbresponse.description, 203));
							} else if (Stbresponse.code.equals("4.2.23")) {
								callbackhelper.sendActiononSTBError(new UVCException(Stbresponse.description, 204));
							// cover all others
							} else {
								callbackhelper.sendActiononSTBError(new UVCException(Stbresponse.description, 202));
							}
							// Clean up our nonce
							current.setPasscode(null);
						} else {
							// Reached when the reply requires a nonce or carries code "2.3.19".
							// The caller is expected to call setPasscode and Associate again.
							Log.d(TAG,"STB requires a nonce, setting STB State to AssociateNonce and returning");
							callbackhelper.sendActionSTBStateChanged(STBState.AssociateNonce);
	
							// if a Nonce is required, the request has failed, clean up and return.
							current.setPasscode(null);
						}
					}
				// end Parse the DCMResponse Object	
				}catch (XmlPullParserException e) {
					// Parse and network failures during pairing are all wrapped as error 202; a
					// UVCException thrown above is passed on unchanged.
					Log.w(TAG,
							"XMLPullParserException in Associate: ", e);
					callbackhelper
							.sendActiononSTBError(new UVCException(
									"XMLPullParserException in Associate: "
											+ e.getMessage(), 202));
				} catch (IOException e) {
					Log.w(TAG, "IOException in Associate: ", e);
					callbackhelper.sendActiononSTBError(new UVCException(
							"IOException in Associate: " + e.getMessage(), 202));
				} catch(UVCException e) {
					 Log.w(TAG, "UVCException in Associate: ", e);
					 callbackhelper.sendActiononSTBError(e);
				}
				// If we get to this point, pairing should be complete
				// tell everyone that the STB is updating
				if (retry)
					return;
					
				// Only a stored pairing set gets here. sendHello must run before any queued
				// command, because it replaces the sequence number that every later signature
				// uses.
				callbackhelper
						.sendActionSTBStateChanged(STBState.AssociateFinishing);
				try {
					Log.d(TAG,"sending STB Hello");
					sendHello();
				} catch (IOException e) {
					Log.w(TAG, "IOException in Associate: ", e);
					callbackhelper.sendActiononSTBError(new UVCException("IOException in Associate:sendHello: "+ e.getMessage(),202));
					return;
				} catch (UVCException e) {
					Log.w(TAG, "UVCException in Associate: ", e);
					callbackhelper.sendActiononSTBError(e);
					return;
				}
				// sendHello either sets sequence or throws and returns, so this check also fails
				// only if sequence was never set.
				if (sequence != null) {
					Log.d(TAG, "Got sequence number: "+ String.valueOf(sequence));
					// Both flags must be true before the threads start, since their loops test
					// getEnabled() and isCurrentlyAssociated() first and would exit at once
					// otherwise.
					setCurrentlyAssociated(true);
					try {
						UverseConnectedManager.getUverseConnectedManager(
								UverseConnectedManager.context)
								.setLastEnabledSTB(current);
					} catch (UVCException e) {
						Log.d(TAG, e.toString());
					}
					setEnabled(true);
					// A thread that was interrupted by setEnabled(false) keeps its reference but
					// is TERMINATED, so it is replaced here. The open-URL command is queued only
					// when a new consumer starts.
					if (commandConsumer == null
							|| commandConsumer.getState() == Thread.State.TERMINATED) {
						commandConsumer = new CommandConsumer(callbackhelper);
						commandConsumer.setPriority(10);
						commandConsumer.setDaemon(true);
						commandConsumer.start();
						sendCommand(new UVCOpenURLCommand(
								UverseConnectedManager.ListenerUrl));
					}
					if (listenUpdaterThread == null
							|| listenUpdaterThread.getState() == Thread.State.TERMINATED) {
						listenUpdaterThread = new ListenUpdaterThread(
								callbackhelper);
						listenUpdaterThread.setDaemon(true);
						listenUpdaterThread.setPriority(Thread.MIN_PRIORITY);
						listenUpdaterThread.start();
					}
				} else {
					setEnabled(false);
					setCurrentlyAssociated(false);
				}
				callbackhelper
						.sendActionSTBStateChanged(STBState.AssociateComplete);
				// Info and power-state queries refresh the current program and power mode right
				// after pairing; the consumer handles their replies itself.
				sendCommand(new UVCInfoCommand());
				sendCommand(new UVCPowerStateCommand());
			}
		}
	};
/**
 * Takes queued commands one at a time and sends them with the blocking sendCommand(String,
 * String). Each send is followed by a 100 ms pause, and the thread ends when interrupted.
 */
private class CommandConsumer extends Thread {

		AsyncActionCallbackHelper callbackhelper;
		/**
		 * Recent commands that went through the generic reply path, newest on top. The info and
		 * power-state commands never reach it.
		 */
		Stack<UVCBaseCommand> CommandList = new Stack<UVCBaseCommand>();
		private static final long SLEEPTIME = 100; // 100ms sleep between commands
		
		CommandConsumer(AsyncActionCallbackHelper callbackhelper) {
			this.callbackhelper = callbackhelper;
			setName("CommandConsumer");
		}
	
		public void run() {
			// The loop condition is checked only between commands; take() below blocks until a
			// command arrives or the thread is interrupted.
			while (getEnabled() && isCurrentlyAssociated() && (sequence != null)) {
				UVCBaseCommand command = null;
				try {
					command = (UVCBaseCommand) commandQueue.take();
					Log.d(TAG, "New command (" + String.valueOf(command.getClass()) + ") in Queue, getting ready to send");
					if (!getEnabled()) {
						callbackhelper.sendActiononSTBError(new UVCException("SetTopBox is disabled - rediscovery is required to send commands",206));
						break;
					} else if (!checkWifi(callbackhelper)) {
						// Losing Wi-Fi marks the box unassociated, which interrupts both worker
						// threads; checkWifi has already reported error 102.
						setCurrentlyAssociated(false);
						break;
					} else if (UverseConnectedManager.BlackListedOperations.contains(command.parameters.get("command"))) {
						// A command whose "command" parameter is in the manager's blacklist is
						// reported as error 300 and skipped without a request.
						callbackhelper.sendActiononSTBError(new UVCException("The issued command is not allowed.", 300));
						continue;
					}
					Log.d(TAG, "Sending command " + String.valueOf(command.getClass()));
					Log.d(TAG, String.valueOf(command.getClass()) + " parameters command: " + command.parameters.get("command") + " args: " + command.parameters.get("args"));
					// Returns null on a read timeout or an empty body, and processResponse
					// receives that null.
					String Result = sendCommand(command.parameters
							.get("command"), command.parameters
							.get("args"));
					Log.d(TAG, "Command Result: " + Result);
					command.whenAnswered = new Date();
					Log.d(TAG,"Set whenAnswered timestamp:"+ command.whenAnswered.toString());
					// Any power key press queues a power-state query, so powerMode follows the
					// change the key made.
					if (command instanceof UVCRemoteButtonCommand) {
						RemoteKey key = ((UVCRemoteButtonCommand) command).getKey();
						if ((key == RemoteKey.poweroff) || (key == RemoteKey.poweron) || (key == RemoteKey.power)) {
							sendCommand(new UVCPowerStateCommand());
						}
					} else if (command instanceof UVCInfoCommand) {
						command.processResponse(Result);
						if (((UVCInfoCommand) command).Programs.size() > 0) {
							UverseProgram program = ((UVCInfoCommand) command).Programs.get(0);
							// A change of channel, or the first program seen, updates
							// currentProgram and fires STBProgramUpdated. The same channel twice
							// fires nothing.
							if ((getCurrentProgram() == null)
									|| (program.getChannel() != getCurrentProgram().getChannel())) {
								if ((((UVCInfoCommand) command).Programs != null)
								&& (((UVCInfoCommand) command).Programs.size() > 0)) {
									setCurrentProgram(((UVCInfoCommand) command).Programs.get(0));
								}
								callbackhelper.sendActionSTBStateChanged(STBState.STBProgramUpdated);
							}
						}
						// Info replies are consumed here, so listeners get no onCommandResponse
						// for them, and the command is not added to CommandList.
						Thread.sleep(SLEEPTIME);
						continue;
					} else if (command instanceof UVCPowerStateCommand) {
						command.processResponse(Result);
						UverseSTBPowerMode old = getPowerMode();
						// A null PoweredOn counts as standby. For example, if the mode was On and
						// the reply gives null, it becomes StandBy and STBPowerUpdated fires.
						if ((((UVCPowerStateCommand) command).PoweredOn != null)
								&& (((UVCPowerStateCommand) command).PoweredOn)) 
						{
							setPowerMode(UverseSTBPowerMode.UverseSTBPowerModeOn);
						} else 
						{
							setPowerMode(UverseSTBPowerMode.UverseSTBPowerModeStandBy);
						}
						if (old != getPowerMode()) 
						{
							callbackhelper.sendActionSTBStateChanged(STBState.STBPowerUpdated);
						}
						Thread.sleep(SLEEPTIME);
						continue;
					}
					// Commands flagged ignoreResult are sent but neither parsed nor reported, and
					// their failures are not reported either.
					if (!command.ignoreResult) {
						command.processResponse(Result);
						callbackhelper.sendActionCommandResponse(command);
					}	
					// be safe and make sure the stack doesn't get huge
					if (CommandList.size() > 20)
						CommandList.removeElementAt(19);
					CommandList.push(command);	
					Thread.sleep(SLEEPTIME);					
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG,"UnsupportedEncodingException in ComandConsumer: ",e);
					if ((command != null) && !command.ignoreResult) {
						callbackhelper.sendActiononSTBError(new UVCException("UnsupportedEncodingException in ComandConsumer: "+ e.getMessage(),403));
					}
				} catch (UVCException e) {
					Log.w(TAG, "UVCException in ComandConsumer: ", e);
					if ((command != null) && !command.ignoreResult) {
						callbackhelper.sendActiononSTBError(new UVCException("UVCException in ComandConsumer: " + e.getMessage(),300));
					}
				} catch (InterruptedException e) {
					// setCurrentlyAssociated(false), setEnabled(false), Disassociate and finalize
					// all stop this thread through interrupt, which lands here from take() or
					// sleep().
					Log.w(TAG, "InterruptedException in ComandConsumer, killing thread: ", e);
					break;
				} catch (IOException e) {
					Log.w(TAG, "IOException in ComandConsumer: ", e);
					if ((command != null) && !command.ignoreResult) {
						callbackhelper.sendActiononSTBError(new UVCException("IOException in ComandConsumer: " + e.getMessage(),300));
					}
				}				
			}
		}
	};

	private class ListenUpdaterThread extends Thread {
		
		/**
		 * Period between queued listen commands: 260,000 ms is 4 minutes 20 seconds.
		 */
		final static long SleepTime = 260000; // 4 minutes 20 seconds.
		UVCListenCommand command;
		
		ListenUpdaterThread(AsyncActionCallbackHelper callbackhelper) {
			setName("ListenUpdaterThread");
		}
	
		/**
		 * The listen command only goes into the shared queue; the consumer thread sends it. The
		 * loop ends on interrupt or when a flag check fails after a sleep.
		 */
		public void run() {
			try {
			while ((getEnabled() && isCurrentlyAssociated() && (sequence != null))) {
				command = new UVCListenCommand();
				sendCommand(command);
				Log.d(TAG, "in ListenUpdaterThread - sending Listencommand to STB: " + getDeviceId());
				Thread.sleep(SleepTime);
			}
			} catch (InterruptedException e) {
				Log.d(TAG, "in ListenUpdaterThread - got Interrupt. stopping thead");
			}
		}
	};
	/**
	 * Chosen by setClientVersion from the pairing reply and passed to Codec when the codec is
	 * built.
	 */
	protected enum KeySet {
		V_1, V_2
	}
	/**
	 * Stored by setState, which broadcasts only on a change; the two Updated values are also
	 * stored as the state.
	 */
	public enum STBState {
		NotInitalized, //Not in the middle of associating 
		AssociateStarting,  // in the middle of associating
		AssociateFinishing, // in the middle of updating
		AssociateComplete, // Off and running
		AssociateNonce, // in the middle of associating, but requires a DCM Nonce to be sent with setPasscode() to complete
		AssociateFailed,
		STBPowerUpdated, //Current STB Power mode updated.
		STBProgramUpdated //Current STB Program info updated.
	}
	public enum UverseMode {
		UverseModeUnknown,
		UverseModeClosed,
		UverseModeOpen,
		UverseModeManaged
	}
	public enum UverseSTBPowerMode {
		UverseSTBPowerModeOff,
		UverseSTBPowerModeStandBy,
		UverseSTBPowerModeOn,
		UverseSTBPowerModeOnOrStandby
	}
	private static final String STB_COMPANION_PATH = "/companion";
	private Codec codec;

	/**
	 * V_1 is the default, and it is used again for any client version string other than "custom".
	 */
	private KeySet clientVersion = KeySet.V_1;

	private String companionID; // Taken from the pairing set, used to sign requests
	private String companionKey; // Taken from the pairing set, used to sign requests
	private String deviceId = "";
	private boolean isEnabled = false;
	private String friendlyName = "";
	private String ipAddress;
	private Date lastModified;
	private UverseMode mode;
	/**
	 * Passcode used during pairing; it is cleared after every pairing attempt that reaches a reply
	 * or a handled error.
	 */
	private String Nonce = null;
	private UverseSTBPowerMode powerMode;
	private String port;
	/**
	 * Null until the first request or hello. buildURLForPostBody increments it for every request,
	 * and sendHello overwrites it with the value the box reports.
	 */
	private Integer sequence = null;
	private STBState state = STBState.NotInitalized;
	/**
	 * The result of the last sendCommand() call.
	 */
	private String responseString = null;
	
	/**
	 * Holds at most 15 pending commands; sendCommand(UVCBaseCommand) drops new ones while it is
	 * full.
	 */
	private BlockingQueue<UVCBaseCommand> commandQueue = new LinkedBlockingQueue<UVCBaseCommand>(15);;
	/**
	 * Set only through setWasAssociated, which Disassociate calls; RequiresNonce reads it.
	 */
	private boolean wasAssociated;
	private UverseProgram currentProgram = null;
	private CommandConsumer commandConsumer = null;
	private ListenUpdaterThread listenUpdaterThread = null;
	private AssociateThread associateThread = null;
	
	public boolean isCurrentlyAssociated() {
		return currentlyAssociated;
	}

	/**
	 * Setting false interrupts live worker threads and drops the references, so the next
	 * successful association creates new threads.
	 */
	private void setCurrentlyAssociated(boolean currentlyAssociated) {
		this.currentlyAssociated = currentlyAssociated;
		Log.d(TAG, "currentlyAssociated is now: " + currentlyAssociated);
		if (!currentlyAssociated) {
			if ((commandConsumer != null) && commandConsumer.isAlive()) {
				commandConsumer.interrupt();
				commandConsumer = null;
			}
			if ((listenUpdaterThread != null) && listenUpdaterThread.isAlive()) {
				listenUpdaterThread.interrupt();
				listenUpdaterThread = null;
			}
		}
	}

	private boolean currentlyAssociated = false;

	/**
	 * The comparison is made before assignment, so a repeated state sends no broadcast.
	 */
	private void setState(STBState state) {
		if (state != getState()) {
			Log.d(TAG, "STBState: " + state.toString());
			Intent i = new Intent();
			i.setAction(SetTopBox.STB_STATE_INTENT);
			i.putExtra(STB_STATE_EXTRA, state);
			UverseConnectedManager.context.sendOrderedBroadcast(i, null);
			this.state = state;
		}
	}

	public STBState getState() {
		return state;
	}

	/*
	 * Convert a string into a URL encoded UTF-8 string
	 */
	private static String UrlToUtf8(String url) {
		// Turns escaped ampersands back into "&" before form-encoding. For example, "a&amp;b"
		// becomes "a&b" and then "a%26b". The method returns null if UTF-8 encoding fails.
		Pattern pattern = Pattern.compile("&amp;");
		String output = pattern.matcher(url).replaceAll("&");
		String encodedurl = null;
		try {
			encodedurl = URLEncoder.encode(output, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG,"Error encoding URL for Open Command: ",e);
		}
		return encodedurl;
	}
	/**
	 * A new box starts enabled, in unknown mode and with power mode OnOrStandby; a null name is
	 * stored as null without decoding.
	 */
	protected SetTopBox(String fname, String ip, String port, String id) {
		if (fname != null) {
			this.setFriendlyName(formatStringFromServer(fname));
		} else {
			this.setFriendlyName(null);
		}
		this.setIpAddress(ip);
		this.setPort(port);
		this.setDeviceId(id);
		this.setMode(UverseMode.UverseModeUnknown);
		this.setPowerMode(UverseSTBPowerMode.UverseSTBPowerModeOnOrStandby);
		this.setEnabled(true);

	}
	/**
	 * Decodes entity sequences in names sent by the server; for example, "Den &amp; Kitchen"
	 * becomes "Den & Kitchen".
	 */
	private String formatStringFromServer(String info) {
		return info.replaceAll("&lt;;", "<").replaceAll("&gt;", ">")
				.replaceAll("&amp;", "&").replaceAll("&apos;", "'").replaceAll(
						"&quote", "\"");
	}
	/**
	 * Does nothing unless associated. It clears the pairing keys, so a later Associate must pair
	 * again, and it marks the box as previously associated, which makes RequiresNonce return
	 * false.
	 */
	public void Disassociate() {
		if (isCurrentlyAssociated()) {
			if (listenUpdaterThread != null) {
				listenUpdaterThread.interrupt();
				listenUpdaterThread = null;
			}
			if (commandConsumer != null) {
				commandConsumer.interrupt();
				commandConsumer = null;
			}
			companionID = null;
			companionKey = null;
			setCurrentlyAssociated(false);
			setWasAssociated(true);
		}
	}

	/**
	 * The Handler is created on the calling thread, so that thread must have a Looper. If a
	 * consumer already runs while the box is enabled and associated, the call only swaps the
	 * callback helper and reports AssociateComplete without any network request.
	 */
	public void Associate(SetTopBoxListener listener) {
		Log.d(TAG, "Associate called on STB: " + getFriendlyName() + " IP: " + getIpAddress() );
		AsyncActionCallbackHelper callbackhelper = new AsyncActionCallbackHelper(
				new Handler(), listener);

		try {
			// Set the successfully associated to device to last enabled
			// device
			UverseConnectedManager.getUverseConnectedManager(
					UverseConnectedManager.context).setLastEnabledSTB(
					this);
		} catch (UVCException e) {
			Log.d(TAG, e.toString());
		}
		if (commandConsumer != null) {
			if (getEnabled() && isCurrentlyAssociated()) {
				commandConsumer.callbackhelper = callbackhelper;
				callbackhelper
						.sendActionSTBStateChanged(STBState.AssociateComplete);
				return;
			}
		}
		// If the box is associated but no consumer exists, nothing else happens.
		if (!isCurrentlyAssociated()) {
			associateThread = new AssociateThread(callbackhelper, this);
			associateThread.setDaemon(true);
			associateThread.start();
		}
	}
	/**
	 * Has no effect until a consumer thread exists. The new Handler binds callbacks to the calling
	 * thread.
	 */
	public void updateListener(SetTopBoxListener listener) {
		if (commandConsumer != null) {
			commandConsumer.callbackhelper.listener = listener;
			commandConsumer.callbackhelper.handler = new Handler();
			try {
				// Set the successfully associated to device to last enabled
				UverseConnectedManager.getUverseConnectedManager(
						UverseConnectedManager.context).setLastEnabledSTB(
						this);
			} catch (UVCException e) {
				Log.d(TAG, e.toString());
			}
		}
	}
	/**
	 * Signs with the next sequence number and the encoded body length. For example, after a hello
	 * that reported 41, a 120-byte body is signed with sequence 42 and 42 is kept. With no
	 * sequence yet, 0 is used and stored.
	 */
	private final String buildURLForPostBody(byte[] postData) {
		String signature;
		if (sequence == null) {
			signature = codec.GenerateSignature(0, postData.length);
			sequence = 0;
		} else {
			signature = codec
					.GenerateSignature(++sequence, postData.length);
		}

		StringBuilder urlString = new StringBuilder("http://" + getIpAddress()
				+ ":" + getPort() + STB_COMPANION_PATH);

		urlString.append("?");
		urlString.append("cid=");
		urlString.append(companionID);
		urlString.append("&");
		urlString.append("hash=");
		urlString.append(signature);
		urlString.append("&");
		urlString.append("enc=1");
		Log.d(TAG, "STB Request sequence #: " + sequence);
		return urlString.toString();
	}

	/**
	 * Identity is the device ID alone, matching hashCode; both throw a NullPointerException if
	 * this box's device ID is null.
	 */
	public boolean equals(Object aThat) {
		
		if (aThat == null)
			return false;
		if (!(aThat instanceof SetTopBox))
			return false;
		final SetTopBox that = (SetTopBox) aThat;
		return this.getDeviceId().equals(that.getDeviceId());
	}
	/**
	 * Interrupts both worker threads when the object is collected, so a box that was never
	 * disassociated does not leave them blocked.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable
	{
	    try
	    {
	    	Log.d(TAG, "Finalize called on STB");
		    if (commandConsumer != null ) {
		    	Log.d(TAG, "killing commandConsumer");
		    	commandConsumer.interrupt();
		    	commandConsumer = null;
		    }
		    if (listenUpdaterThread != null ) {
		    	Log.d(TAG, "killing listenUpdaterThread");
		    	listenUpdaterThread.interrupt();
		    	listenUpdaterThread = null;
		    }
	    }
	    finally
	    {
	        super.finalize();
	    }
	}
	
	protected KeySet getClientVersion() {
		return clientVersion;
	}
	public UverseProgram getCurrentProgram() {
		return currentProgram;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public boolean getEnabled() {
		return isEnabled;
	}
	public String getFriendlyName() {
		return friendlyName;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public UverseMode getMode() {
		return mode;
	}

	protected String getPasscode() {
		return Nonce;
	}

	public String getPort() {
		return port;
	}

	public UverseSTBPowerMode getPowerMode() {
		return powerMode;
	}

	protected boolean getWasAssociated() {
		return wasAssociated;
	}

	/**
	 * True only for a box in managed mode that was never disassociated.
	 */
	public boolean RequiresNonce() {
		boolean nonceRequired = ((!wasAssociated) && (getMode() == UverseMode.UverseModeManaged));
		Log.d(TAG, "RequiresNonce called on STB " + this.getDeviceId() + ": " + nonceRequired);
		return nonceRequired;
	}

	public int hashCode() {
		return this.getDeviceId().hashCode();
	}

	/*
	 * Wrapper around <code>sendCommand(String command, String args)</code> to
	 * call that method with a null args parameter.
	 * 
	 * @param command A String containing the command to send to the STB
	 * @return A String containing the response from the STB.
	 */
	protected final String sendCommand(String command) throws IOException, UVCException {
		return sendCommand(command, null);
	}

	/**
	 * Builds the form body "op=<command>" and appends "&<args>" when args are present; for
	 * example, "open" with "url=page:x" gives "op=open&url=page:x". The codec encodes the body
	 * before it is posted. The codec is created lazily from the pairing keys, IP and client
	 * version.
	 */
	private final String sendCommand(String command, String args) throws IOException,
			UnsupportedEncodingException, UVCException {

		if ((codec == null)
				|| ((codec.companionId != companionID) 
						&& (codec.companionKey != companionKey))) {
			codec = new Codec(companionID, companionKey, getIpAddress(),
					getClientVersion());
		}
		String postString = "op=" + command;
		if (!isNullOrEmpty(args)) {
			postString += ("&" + args);
		}

		byte[] postData = codec.Encode(postString);
		String url = buildURLForPostBody(postData);
		URL obj = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) obj
				.openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length", ""
				+ Integer.toString(postData.length));
		connection.setUseCaches(false);
		connection.setConnectTimeout(SOCKET_TIMEOUT);
		connection.setReadTimeout(SOCKET_TIMEOUT);
		connection.setDoInput(true);
		connection.setDoOutput(true);

		Log.d(TAG, "getting Output Stream for STB");

		DataOutputStream out = new DataOutputStream(connection
				.getOutputStream());
		out.write(postData, 0, postData.length);
		out.flush();
		out.close();
		DataInputStream in;
		Log.d(TAG, "getting Input Stream for STB");
		Log.d(TAG, "STB Response code: " + connection.getResponseCode());
		// Status codes 200 to 399 are read from the input stream and others from the error stream.
		// A read timeout at this point makes the method return null.
		try {
			if (connection.getResponseCode() > 199
					&& connection.getResponseCode() < 400) {
				in = new DataInputStream(connection.getInputStream());
			} else {
				in = new DataInputStream(connection.getErrorStream());
			}
		} catch (SocketTimeoutException e) {
			Log.d(TAG,"Timeout Exception when getting a response from the STB", e);
			return null;
		}
		// A missing or zero Content-Length (getContentLength returns -1 when unknown) leaves the
		// result null.
		int ContentLength = connection.getContentLength();
		String responseEncoding = connection.getHeaderField("Content-Encoding");
		boolean mediaroomEncoding = false;
		if (responseEncoding != null) {
			mediaroomEncoding = responseEncoding.equals(responseEncoding);
		}
		responseString = null;
		if (ContentLength > 0) {
			// fill the buffer until the whole body is read or the stream ends
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int totalRead = 0;
			int bytesRead;
			do {
				// Each read asks for no more than the bytes still expected. For example, a
				// 5000-byte body is read as up to 4096 bytes and then up to 904. The loop also
				// stops early if the stream ends.
				bytesRead = in.read(chunk, 0, Math.min(chunk.length, ContentLength - totalRead));
				if (bytesRead > 0) {
					body.write(chunk, 0, bytesRead);
					totalRead += bytesRead;
				}
			} while (bytesRead > 0 && totalRead < ContentLength);
			byte[] response_bytes = body.toByteArray();
			if (mediaroomEncoding) {
				responseString = codec.Decode(response_bytes);
			} else {
				responseString = new String(response_bytes, "UTF8");
			}
			if (responseString != null) {
				// Keeps the text from the first '<' through the last '>'; for example, "xx<r/>yy"
				// becomes "<r/>".
				int start = responseString.indexOf('<');
				int stop = responseString.lastIndexOf('>');
				if (start != -1 && stop != -1) {
					responseString = responseString.substring(start,
							stop + 1);
				} else { // Response without XML: reduce it to a boolean answer
					// "true" is checked first, so text containing both words becomes "true"; text
					// with neither word is returned unchanged.
					if (responseString.contains("true")) {
						responseString = "true";
					} else if (responseString.contains("false")) {
						responseString = "false";
					}
				}
				Log.d(TAG, "STB Response: " + responseString);
			}
		}
		return responseString;
	}

	/**
	 * Only queues the command and stamps its issue time; the consumer thread sends it later. When
	 * 15 commands are already pending, the new one is dropped without notice.
	 */
	public final void sendCommand(UVCBaseCommand command) {
		Log.d(TAG, "sendCommand called on STB: " + getFriendlyName() + " IP: " + getIpAddress() + "Port: " + getPort());
		Log.d(TAG, "Adding command to Queue");
		command.whenIssued = new Date();
		if (commandQueue.remainingCapacity() == 0) {
			Log.d(TAG, "CommandConsumer size left is 0 - ignoring command");
		} else {
			try {
				commandQueue.put(command);
			} catch (InterruptedException e) {
				Log.w(TAG, "InterruptException in sendCommand: ", e);
			}
		}
	}
	
	protected final void sendHello() throws IOException, UVCException {
		Log.d(TAG, "Sending STB Hello: " + getFriendlyName() + " IP: " + getIpAddress() + "Port: " + getPort());
		String responseXML = sendCommand("hello");
		String seqString = "seq=\"";
		if (responseXML == null)  {
			Log.d(TAG, "Response from STB Hello is null");
			throw new UVCException("No valid response from STB Hello",202);
		}
		
		// Reads the value of the first seq attribute; for example, '<hello seq="17"/>' sets
		// sequence to 17. A null reply, a missing attribute, a missing closing quote or a
		// non-numeric value each raise error 202.
		int start = responseXML.indexOf(seqString);
		if (start == -1) {
			throw new UVCException("No valid response from STB Hello",202);
		}
		int stop = responseXML.indexOf("\"", (start + seqString.length()));
		if (stop == -1) {
			throw new UVCException("No valid response from STB Hello",202);
		}
		String seqNum = responseXML.substring(start + seqString.length(),stop);
		Log.d(TAG, ">> seqNum: " + seqNum);
		try {
			this.sequence = Integer.parseInt(seqNum);
		} catch (NumberFormatException e) {
			throw new UVCException("No valid response from STB Hello",202);
		}
	}

	/**
	 * Returns true when the reply is null, and false only when a non-null reply lacks the text
	 * "200".
	 */
	protected final boolean sendOpen(String URL, boolean shouldEncode) throws IOException,
			UVCException {
		Log.d(TAG, "Sending STB Open: " + getFriendlyName() + " IP: " + getIpAddress() + "Port: " + getPort());
		String responseXML;
		boolean open = true;
		if (shouldEncode) {
			responseXML = sendCommand("open", "url=page:" + UrlToUtf8(URL));
		} else {
			responseXML = sendCommand("open", "url=page:" + URL);
		}
		if (responseXML != null) {
		    Log.d(TAG, "STB Open response: " + responseXML);
			if (!responseXML.contains("200")) {
				open = false;
			}
		} else {
			Log.d(TAG, "responseXML in SendOpen was NULL!");
		}
		return open;
	}
	/**
	 * Matches case-insensitively: "base" and any unknown value select V_1, and "custom" selects
	 * V_2. The argument must not be null.
	 */
	protected void setClientVersion(String clientVersion) {
		if (clientVersion.equalsIgnoreCase("base")) {
			this.clientVersion = KeySet.V_1;
		} else if (clientVersion.equalsIgnoreCase("custom")) {
			this.clientVersion = KeySet.V_2;
		} else {
			this.clientVersion = KeySet.V_1;
		}
	}
	private void setCurrentProgram(UverseProgram currentProgram) {
		this.currentProgram = currentProgram;
		if (this.currentProgram != null)
		  Log.d(TAG, "Setting CurrentProgram: "+ this.currentProgram);

	}
	
	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Disabling interrupts the worker threads but keeps the references; AssociateThread later sees
	 * them as TERMINATED and replaces them.
	 */
	protected void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
		if (!this.isEnabled) {
			// kill the two threads
			if ((commandConsumer != null) && commandConsumer.isAlive()) {
				commandConsumer.interrupt();
			}
			if ((listenUpdaterThread != null) && listenUpdaterThread.isAlive()) {
				listenUpdaterThread.interrupt();
			}
		}
	}

	private void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	private void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	protected void setLastModified(Date lastModified) {
		Log.d(TAG, "setting LastModified: "+ lastModified);
		this.lastModified = lastModified;
	}

	protected void setMode(UverseMode mode) {
		this.mode = mode;
	}

	/**
	 * The ID and key are taken from the first two colon-separated fields only when the split
	 * yields at least three fields; otherwise the previous values remain.
	 */
	protected void setPairingSet(String PairingSet) {
		String[] pairingKeys = PairingSet.split(":");
		if ((pairingKeys != null) && (pairingKeys.length > 2)) {
			companionID = pairingKeys[0];
			companionKey = pairingKeys[1];
		}
	}
	public void setPasscode(String passCode) {
		Log.d(TAG, "Setting STB Nonce");
		Nonce = passCode;
	}
	private void setPort(String port) {
		this.port = port;
	}

	/**
	 * Logs and stores only on a change; the consumer compares the old and new modes itself to
	 * decide whether to fire STBPowerUpdated.
	 */
	protected void setPowerMode(UverseSTBPowerMode powerMode) {
		if (this.powerMode != powerMode) {
			Log.d(TAG, "Power Mode change: " + powerMode.toString());
			this.powerMode = powerMode;
		}
	}

	protected void setWasAssociated(boolean wasAssociated) {
		this.wasAssociated = wasAssociated;
	}

	public String toString() {
		return "FriendName: " + getFriendlyName() + "\n" + "IP: "
				+ getIpAddress() + ":" + getPort() + "\n" + "DeviceID: "
				+ getDeviceId() + "\n" + "Mode: " + getMode() + "\n"
				+ "Power Mode: " + getPowerMode() + "\n" + "LastModified: "
				+ getLastModified() + "\n" + "------------------------------"
				+ "\n";
	}

/**
 * Requires the Wi-Fi supplicant state to be COMPLETED. Otherwise it reports error 102 through the
 * helper, which also sets AssociateFailed, and returns false.
 */
private Boolean checkWifi(AsyncActionCallbackHelper callbackhelper) {
	Log.d(TAG, "Checking Wifi state");
	Boolean result = true;
	WifiManager wifiManager = (WifiManager) UverseConnectedManager.context.getSystemService(Context.WIFI_SERVICE);
	if (wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
		callbackhelper.sendActiononSTBError(new UVCException("A Wifi connection is required to send commands",102));
		Log.d(TAG, "No Wifi Connection");
		result = false;
	} else {
		Log.d(TAG, "Valid Wifi Connection");
	}
	return result;
}
}
