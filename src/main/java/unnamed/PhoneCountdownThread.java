package unnamed;

import com.dalmemex.client.app.fragment.dialog.PhoneVerificationDialogFragment;

/** Moves the verification dialog's progress bar on once a second while the dialog is up. */
public class PhoneCountdownThread extends Thread {
    private final PhoneVerificationDialogFragment fragment;

    public PhoneCountdownThread(PhoneVerificationDialogFragment fragment, Object unused) {
        this.fragment = fragment;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (fragment.isAdded() && PhoneVerificationDialogFragment.getElapsedSeconds(fragment)
                    < PhoneVerificationDialogFragment.getProgressBar(fragment).getMax()) {
                Thread.sleep(1000);
                final int elapsed = PhoneVerificationDialogFragment.incrementElapsedSeconds(fragment) + 1;
                PhoneVerificationDialogFragment.getHandler(fragment).post(new Runnable() {
                    @Override
                    public void run() {
                        PhoneVerificationDialogFragment.getProgressBar(fragment).setProgress(elapsed);
                    }
                });
            }
        } catch (InterruptedException e) {
            // the dialog is gone
        }
    }
}
