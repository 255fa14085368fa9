package com.dorbevik.callnotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorbevik.callnotes.utilities.SettingsUtils;

import wei.mark.standout.StandOutWindow;

/**
 * Shows, hides or closes the CallNotesWindow popup as the phone call state changes. It keeps the last
 * state and the caller number in settings.
 */
public class CallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RECEIVED--->","RECEIVED");

        // An empty SHOW_POPUP value counts as enabled, the same as "Y".
        if(SettingsUtils.GetValue(context,"SHOW_POPUP").equals("Y") || SettingsUtils.GetValue(context,"SHOW_POPUP").equals(""))
        {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // OFFHOOK right after RINGING means an incoming call was answered. The popup was
            // already shown at ringing, so it is not shown again, and LAST_STATE then stays
            // "RINGING" until IDLE.
            if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                //Outgoing Call

                //GET AND SAVE LAST STATE
                if(!SettingsUtils.GetValue(context,"LAST_STATE").equals("RINGING")) {

                    // With no number in the intent, no popup is shown and LAST_STATE is left as it
                    // was.
                    String phone_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    if (phone_number != null && !phone_number.trim().equals("")) {

                        StandOutWindow.show(context, CallNotesWindow.class, CallNotesWindow.DEFAULT_ID);

                        SettingsUtils.SetValue(context, "NUMBER", phone_number);
                        SettingsUtils.SetValue(context, "LAST_STATE","");
                    }
                }
            }

            else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                //Incoming Call

                //GET AND SAVE LAST STATE
                SettingsUtils.SetValue(context, "LAST_STATE","RINGING");

                // Same number check as for OFFHOOK, but LAST_STATE is set to "RINGING" above
                // whether or not a number is present.
                String phone_number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                if (phone_number != null && !phone_number.trim().equals("")) {
                    StandOutWindow.show(context, CallNotesWindow.class, CallNotesWindow.DEFAULT_ID);
                    SettingsUtils.SetValue(context, "NUMBER", phone_number);
                }
            }

            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                //HIDE POPUP

                //GET AND SAVE LAST STATE
                SettingsUtils.SetValue(context, "LAST_STATE","");

                //Auto Close?
                if(SettingsUtils.GetValue(context,"AUTO_CLOSE").equals("Y"))
                    StandOutWindow.closeAll(context, CallNotesWindow.class);
                // Otherwise auto hide, on unless "N", minimizes it.
                else if(!SettingsUtils.GetValue(context,"AUTO_HIDE").equals("N"))
                    StandOutWindow.hide(context, CallNotesWindow.class, CallNotesWindow.DEFAULT_ID);

            }

        }
    }
}
