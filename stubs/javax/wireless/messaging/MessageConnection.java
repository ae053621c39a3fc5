package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * Stand-in for the JSR-120 (Wireless Messaging) interface, absent from MicroEmulator 2.0.4.
 * Only the members and constant SmsSender uses.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
