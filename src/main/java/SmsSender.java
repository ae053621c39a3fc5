/*
 * A background thread sends one text SMS, whose body comes from the canvas, to a debug number or
 * to column 10 of the current profile's row. On success it enables SMS and writes "1" and the
 * unlock code to two record stores. On failure it clears the SMS and platform-pending flags and
 * sets an error key. Either way it then closes the connection, clears smsReady and requests a
 * redraw.
 */
import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SmsSender extends Thread
{
    private final SmsWrapperCanvas game;        
    
    SmsSender(SmsWrapperCanvas game) {
        this.game = game;
    }

    public void run() {
	MessageConnection conn=null;
        try { 
		
		String smsAdress="" ;
		smsAdress="sms://";
		// When a debug number is set, it replaces the profile's address.
		if (SmsWrapperCanvas.getDebugNumber() != null)
		{
			smsAdress=smsAdress+SmsWrapperCanvas.getDebugNumber();
		}
		else
		{
			smsAdress=smsAdress+SmsWrapperCanvas.profileTable[SmsWrapperCanvas.getCurrentProfile()][10];
		}
		SmsWrapperCanvas.log("smsAdress: "+smsAdress);
	
		conn=(MessageConnection)javax.microedition.io.Connector.open(smsAdress);
    		SmsWrapperCanvas.log("Connection opened - conn: " + conn );
		TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
		SmsWrapperCanvas.log("TextMessage created - msg: "+ msg );
		msg.setPayloadText(SmsWrapperCanvas.getSmsBody());
		try
		{
			Thread.sleep(200);
		} catch (Exception e) { }
		conn.send(msg);
		SmsWrapperCanvas.log("Message sent!");
		SmsWrapperCanvas.setSmsEnabled(true);
		SmsWrapperCanvas.writeRecord(SmsWrapperCanvas.recordStoreNames[0], "1");
		SmsWrapperCanvas.writeRecord(SmsWrapperCanvas.recordStoreNames[2], SmsWrapperCanvas.getUnlockCode());
		try	{	Thread.sleep(100);	} catch (Exception e) { }
					
            } catch(Exception e){ 
		SmsWrapperCanvas.setSmsEnabled(false);
		SmsWrapperCanvas.setPlatformPending(false);
		SmsWrapperCanvas.setErrorKey("SMS sent failed!");
		SmsWrapperCanvas.log(SmsWrapperCanvas.getErrorKey());
	    }

	    try	{
		((Connection)conn).close();
		SmsWrapperCanvas.log("Connection closed!");
		}
	    catch (Exception e)
	    {
		SmsWrapperCanvas.setErrorKey("Failed to close connection!");
		SmsWrapperCanvas.log(SmsWrapperCanvas.getErrorKey());
	    }
            SmsWrapperCanvas.smsReady = false;
			SmsWrapperCanvas.setNeedsRedraw(true);
	    SmsWrapperCanvas.log("SMS Thread ended!");
    }
}
