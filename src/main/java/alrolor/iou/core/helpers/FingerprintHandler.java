/*
 * Runs a fingerprint scan through FingerprintManager and reports the outcome to an
 * IFingerprintResultHandler. startAuth creates a CancellationSignal, stores the handler and
 * registers this object as the callback; the framework then calls the overrides, which forward
 * success or failure to the stored handler. stop cancels the scan and drops the handler, so later
 * callbacks are ignored. startAuth must run before stop has anything to cancel.
 */
package alrolor.iou.core.helpers;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private CancellationSignal cancellationSignal;
    private IFingerprintResultHandler resultHandler;

    public void startAuth(final FingerprintManager manager,
                          final FingerprintManager.CryptoObject cryptoObject,
                          final IFingerprintResultHandler resultHandler) {
        // A fresh signal each call, because a cancelled signal stays cancelled; stop acts on
        // whichever signal was created last.
        cancellationSignal = new CancellationSignal();
        this.resultHandler = resultHandler;
        try {
            manager.authenticate(cryptoObject,
                    cancellationSignal,
                    0,
                    this,
                    null);
        }catch (SecurityException e) {
            // Missing permission is only logged; the handler gets no callback in that case.
            Log.d("FingerprintHandler", "no fingerprint permission");
        }
    }

    public void stop() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            resultHandler = null;
        }
    }

    @Override
    public void onAuthenticationError(final int errMsgId, final CharSequence errString) {
        // After stop the handler is null, so an error delivered for the cancelled scan is dropped
        // rather than reported as failure.
        if (resultHandler != null) {
            resultHandler.fingerprintFailure();
        }
    }

    @Override
    public void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {

    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger reports failure at once, while the scan keeps running, so a later
        // success or error can still follow.
        if (resultHandler != null) {
            resultHandler.fingerprintFailure();
        }

    }

    @Override
    public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
        if (resultHandler != null) {
            resultHandler.fingerprintSuccess();
        }
    
    }   
}
