package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (Wireless Messaging) interface, absent from MicroEmulator 2.0.4.
 * Only the member SmsSender calls.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
