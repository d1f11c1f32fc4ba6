/*
 * Callbacks, one for each GCM registration outcome. GcmStatusReceiver calls one of them per status
 * broadcast, and the two exception callbacks also receive the exception's class name and message.
 */
package mk.ichatme.gcm;

public interface GcmStatusListener {

	void onSuccess();
	void onAlreadyRegistered();
	void onNoPlayService();
	void onNoGcmInstance();
	void onCantRegisterForGcmWithoutInternet();
	void onCantObtainRegistrationId();
	void onInvalidResponseFromGcmService();
	void onNoResponseFromGcmServer();
	void onCantRegisterToOwnService(String exceptionClass, String exceptionMsg);
	void onRegstrationException(String exceptionClass, String exceptionMsg);
}
