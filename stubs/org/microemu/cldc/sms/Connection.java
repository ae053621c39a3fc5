package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

/**
 * Billing stand-in: MicroEmulator's Connector looks up this class for "sms://" URLs and has no
 * SMS support of its own. A message can be made, but sending always fails, so the purchase the
 * trial wrapper sends by SMS stays unpaid and the game stays locked.
 */
public class Connection implements ClosedConnection, MessageConnection {
    public javax.microedition.io.Connection open(String name) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("SMS stand-in: sending is not possible (unpaid)");
    }

    public void close() {
    }
}
