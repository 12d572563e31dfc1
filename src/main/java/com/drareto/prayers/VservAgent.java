package com.drareto.prayers;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * This class builds a tracking URL and sends it from its own thread. In RMS, record 1 holds the
 * analytic id and record 2 holds the last session duration in ms.
 */
public class VservAgent implements Runnable {

	private Hashtable params = new Hashtable();
	private Thread thread;
	private long loopStart, loopEnd, loopElapsed;
	private boolean running = false;
	private String trigger = "";
	private static String analyticId = "0";
	private RecordStore recordStore = null;
	private static String recordStoreName = "";

	public  MIDlet midlet;

	public static boolean sessionEnded = false;
	private static long sessionStart = 0;
	private long sessionDuration = 0;
	
	private String trackingUrl = "";   //holds the track url
	private boolean pendingSend = false;       //reports if there is a request waiting to be sent
	
	private static boolean flushDue = false;                         //Reports Defferred saving session is in effect
	private long lastFlush;                                          //holds the last time a deffered flush was done
	
	/**
	 * After showAtEnd has run, new instances return here with running still false and midlet null,
	 * so their run loop exits at once.
	 */
	public VservAgent(MIDlet mid) {		
                           
		try {
			if(sessionEnded) return;			

			midlet = mid;

			if(midlet.getAppProperty("propId") != null) 
				params.put("propId", midlet.getAppProperty("propId"));
					
			running = true;

		} catch (Exception e) {
		}
	}

	/**
	 * sessionStart is static, so only the first call per VM sends the "start" request. Later calls
	 * only restart the session timer.
	 */
	public void showAtStart() {
		// checks if the session start time has been set
		// if not, sets the session start time
		
		if (sessionStart == 0) {
			sessionStart = System.currentTimeMillis();
			trigger = "start";
			try {
				sendTrack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			//reset session start time
			sessionStart = System.currentTimeMillis();
			}
	}

	/**
	 * Setting sessionEnded makes every later instance and call a no-op.
	 */
	public void showAtEnd() {
		if (VservAgent.sessionEnded) {
			return;  // avoids consecutive calls to showAtEnd 
		}
		
		
		trigger = "end";
		// Clearing flushDue stops the run loop from doing further deferred saves after this final
		// one.
		flushDue = false;
		saveSession();			
        sessionEnded = true;
        
        try {
			sendTrack();	
		} catch (Exception e) {
			// ignore
		}
			
	}

	/**
	 * The duration is measured in ms from sessionStart and goes to record 2. Store errors are
	 * ignored.
	 */
	private void saveSession() {
         this.sessionDuration = System.currentTimeMillis() - sessionStart;

		try {
			this.openStore();
			this.updateRecord(this.sessionDuration+"", 2);
			this.closeStore();			
		} catch (Exception e) {
			// if anything happens, we don't bother
		}
		
	}

	private void openStore() {
		// opens the record store
		try {
			// recordStoreName is set only on the "start" path of sendTrack. The store is created
			// if it is absent.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
		} catch (Exception e) {
			
		}
	}

	private void closeStore() {
		// closes the record store
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * addRecord assigns ids in order, so on a fresh store the first two writes become records 1
	 * and 2.
	 */
	public void writeRecord(String str) {  
		
		byte[] rec = str.getBytes();

		try {
			recordStore.addRecord(rec, 0, rec.length);			
		} catch (Exception e) {
		}	
	}
	public void updateRecord(String str, int RecordId) {  
		
		byte[] rec = str.getBytes();

		try {
			recordStore.setRecord(RecordId,rec, 0, rec.length);
			
		} catch (Exception e) {
		}	
	}
	/**
	 * Reads a single record and grows the 5-byte buffer when the record is larger. Returns "" on
	 * any failure, such as a missing record.
	 */
	public String getRecordFromRMS(int RecordId){
		String data = "";
		try {
			byte[] recData = new byte[5];
			for (int i = RecordId; i < RecordId+1; i++) {
				if (recordStore.getRecordSize(i) > recData.length)
					recData = new byte[recordStore.getRecordSize(i)];
				int len = recordStore.getRecord(i, recData, 0);
				data = new String(recData, 0, len);											
			}	
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * The thread may start before the URL is ready. run acts only once pendingSend is set, which
	 * happens as the last step here.
	 */
	private void sendTrack() {
		// sendTrack should do the following
		// prepare the track url based on trigger, append unique analytic and session duration
		
		// start the sender thread once
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
		
		// If propId is absent, string concatenation inserts the text "null".
		String url = "http://www.vserv.mobi/market/analytic/track.php?propId=" + params.get("propId");
		if (trigger.equals("start")) {
			String profile = "";
			String configuration = "";
			String platform = "";
			String ua = "";
			
			if (System.getProperty("microedition.profiles") != null)
				profile = System.getProperty("microedition.profiles");
			if (System.getProperty("microedition.configuration") != null)
				configuration = System.getProperty("microedition.configuration");
			if (System.getProperty("microedition.platform") != null)
				platform = System.getProperty("microedition.platform");
						
			// For example, "X Profile/MIDP-2.0 Configuration/CLDC-1.1".
			ua = platform + " Profile/" + profile + " Configuration/" + configuration;
			
			url = url + "&ua=" + encodeUrl(ua);
			
			if (System.getProperty("microedition.locale") != null)
				url = url + "&lc=" + encodeUrl(System.getProperty("microedition.locale"));
				
			if (System.getProperty("wireless.messaging.sms.smsc") != null)
				url = url + "&smsc=" + encodeUrl(System.getProperty("wireless.messaging.sms.smsc"));
				
			if (midlet.getAppProperty("analyticsName") != null) {
				url = url +  "&mn=" +  encodeUrl(midlet.getAppProperty("analyticsName"));
				// The store name is propId_name, and every later openStore uses it.
				recordStoreName = params.get("propId") + "_" + midlet.getAppProperty("analyticsName");
			} else if (midlet.getAppProperty("MIDlet-Name") != null) {
				url = url +  "&mn=" +  encodeUrl(midlet.getAppProperty("MIDlet-Name"));
				recordStoreName = params.get("propId") + "_" + midlet.getAppProperty("MIDlet-Name");

			}

			if (midlet.getAppProperty("MIDlet-Vendor") != null)
				url = url +  "&mv="  + encodeUrl(midlet.getAppProperty("MIDlet-Vendor"));
				
			url = url +  "&vr=" + encodeUrl("0.0.8");				
		} 
		
		if (trigger.equals("end")) {
			// A non-numeric id is sent as an empty uId, as an id of 0 is.
			int id = 0;
			try {
				id = Integer.parseInt(VservAgent.analyticId);
			} catch (Exception e) {
			}
			if(id>0)
			{
				url =url + "&uId=" + encodeUrl(VservAgent.analyticId);
			}
			else
			{
				url +="&uId=";
			}
			url = url + "&st=" + encodeUrl(this.sessionDuration + "");
		}
		
		this.trackingUrl = url;    // holds the track url

		
		if (this.trigger.equals("start")) {
			// will try to see if 'id' is there in RMS for preserving state
			try {
				this.openStore();  // open the record store 
				
				// A next record id of 1 means nothing was ever added, so ids 1 and 2 get created
				// here.
				if ((recordStore.getNumRecords() == 0) && (recordStore.getNextRecordID() == 1)) {  //no records stored yet
					this.writeRecord(VservAgent.analyticId);   // initializes the analytic id record
					this.writeRecord(sessionDuration+"");     // initializes the session duration record
					this.trackingUrl += "&uId=";  //uId Null
				} 
				
				else {
					// If this is not a number, parseInt throws and the rest of this block is
					// skipped, the catch closes the store, and pendingSend is still set.
					String storedId = getRecordFromRMS(1);
					
					
					if(Integer.parseInt(storedId)>0)
					{
						this.trackingUrl += "&uId=" + encodeUrl(storedId);
					}
					else
					{
						this.trackingUrl += "&uId=";  // uId Null
					}
					String storedDuration = getRecordFromRMS(2);
					this.trackingUrl += "&st=" + encodeUrl(storedDuration);
					// The stored id is kept in the static field for the "end" request.
					VservAgent.analyticId = storedId;
				}
				
				this.closeStore();  // close the record store

			} catch (Exception e) {
				this.closeStore();
			}
		}
		
		pendingSend = true;   //flags that a send was initiated
	}

	/**
	 * Only the six characters listed are escaped, and all others pass through unchanged. A null
	 * input returns null.
	 */
	private static String encodeUrl(String str) {
		//performs the url encoding

		if (str == null) {
			return null;
		}

		StringBuffer encodedStr = new StringBuffer();
		char currentChar;

		for (int i = 0, len = str.length(); i < len; i++) {
			switch (currentChar = str.charAt(i)) {
			case ':':
				encodedStr.append("%3A");
				break;
			case '-':
				encodedStr.append("%2D");
				break;
			case '/':
				encodedStr.append("%2F");
				break;
			case '<':
				encodedStr.append("%3C");
				break;
			case '>':
				encodedStr.append("%3E");
				break;
			case ' ':
				encodedStr.append("%20");
				break;
			default:
				encodedStr.append(currentChar);
				break;
			}
		}

		return encodedStr.toString();
	}

	/**
	 * The loop polls about every 80 ms. After each send but the end one, the session is saved at
	 * most once per 30 s.
	 */
	public void run() {
		try {
			while (running) {
				// begin performing any deffered session flush
				// a deferred session flush is due after each send but the end one
				if((flushDue) && (System.currentTimeMillis() - this.lastFlush >= 30000)) {
					this.saveSession();
					this.lastFlush = System.currentTimeMillis();
				}
				
				loopStart = System.currentTimeMillis();	
				
				if (pendingSend) {

					int rc = HttpConnection.HTTP_OK;
					String url = this.trackingUrl;
					HttpConnection c = null;

					try {
						// Redirects are followed by reading the location header until a
						// non-redirect code arrives. There is no cap on the number of hops.
						while (true) {
							
							c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
                            //-----start:to handle redirection
							rc = c.getResponseCode();
							if (rc == HttpConnection.HTTP_TEMP_REDIRECT
							|| rc == HttpConnection.HTTP_MOVED_TEMP
							|| rc == HttpConnection.HTTP_MOVED_PERM) {
							 url = c.getHeaderField("location"); // retrieving where to redirect to
							 c.close();
							} else {
							
	                            //------end:handle redirection
                                  
								if (rc == HttpConnection.HTTP_OK) {

									// The id header is stored only for "start" requests, and it is
									// persisted to record 1.
									if ((c.getHeaderField("X-VSER-ANALYTIC-ID") != null) && (this.trigger
									.equals("start"))) {
										VservAgent.analyticId = c
										.getHeaderField("X-VSER-ANALYTIC-ID");
										// update this to RMS
										this.openStore();
										this.updateRecord(VservAgent.analyticId,1);
										this.closeStore();
									}

								}
							    break; //break the while to procceed with normal flow
                                  }
								  }

						

					} catch (Exception e) {
					} finally {
						try {
							if (c != null) {
								c.close();
							}
							// gc runs after every send attempt, whether it succeeded or failed.
							System.gc();
						} catch (Exception e) {
						}
					}
					
					//schedulling a session flush
				    //by setting the time for the next flush and flagging a flush due, unless the session ended
					this.lastFlush = System.currentTimeMillis();
					flushDue = !this.trigger.equals("end");
					pendingSend = false;
				}
				
				loopEnd = System.currentTimeMillis();
				loopElapsed = (loopEnd - loopStart);
				
				// For example, if the work took 30 ms, the thread sleeps 50 ms.
				if (loopElapsed < 80) {
					Thread.sleep(80 - loopElapsed);
				} else {
					Thread.yield();
				}
				}			
		} catch (Exception e) {
		}
	}
  
}
