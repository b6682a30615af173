/*
 * Callback for FingerprintHandler: one method for a match, one for a rejection or error.
 */
package alrolor.iou.core.helpers;

public interface IFingerprintResultHandler {
    void fingerprintSuccess();
    void fingerprintFailure();
}
