// Stand-in for the TalkingData analytics SDK's account (no registry serves it): it only logs what it is given.
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    private static final String TAG = "TDGAAccount";

    public enum Gender {
        MALE, FEMALE
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.d(TAG, "setAccount " + accountId);
        return new TDGAAccount();
    }

    public void setAccountName(String accountName) {
        Log.d(TAG, "setAccountName " + accountName);
    }

    public void setGender(Gender gender) {
        Log.d(TAG, "setGender " + gender);
    }
}
