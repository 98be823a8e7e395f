package se.selnezo.mylight.ui;

import se.selnezo.mylight.model.Application;

public final class FeatureSupportUtils {

    private FeatureSupportUtils() {
        throw new UnsupportedOperationException("Do not instantiate this class!");
    }

    // Firmware version in which follower PIR support was implemented
    private static final int FOLLOWER_PIR_SUPPORT_MAJOR = 1;
    /**
     * Together these mean firmware 1.17 or later.
     */
    private static final int FOLLOWER_PIR_SUPPORT_MINOR = 17;

    /**
     * To be able to use PIR with followers, they need to communicate with the
     * Master using a protocol that supports it.
     * @return true if the master firmware supports PIR for followers, false if not
     */
    public static boolean followersSupportPIR(){
        return Application.masterInstance().masterUnit().firmwareAtLeast(FOLLOWER_PIR_SUPPORT_MAJOR, FOLLOWER_PIR_SUPPORT_MINOR);
    }
}
