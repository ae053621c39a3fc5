package javax.wireless.messaging;

/**
 * Stand-in for the JSR-120 (Wireless Messaging) interface, absent from MicroEmulator 2.0.4.
 * SmsSender uses it only as the type that MessageConnection sends.
 */
public interface Message {
}
