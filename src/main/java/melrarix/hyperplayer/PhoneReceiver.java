/*
 * Logs telephone call transitions. An outgoing-call broadcast logs the dialled number and clears
 * the incoming flag. Every other broadcast reads the current call state from TelephonyManager:
 * ringing sets mIncomingFlag, answering sets callover, and idle clears both. The flags and the
 * number are static, so they persist across broadcasts handled by different receiver instances.
 */
package melrarix.hyperplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneReceiver extends BroadcastReceiver {
    private static boolean mIncomingFlag = false;//来电标志
    private static String mIncomingNumber = null;//来电号码
    private static boolean callover = false;
    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("action"+intent.getAction());
        Log.i("testing","onReceive: 电话测试");
        // This branch returns early, so the closing log line runs only for other actions.
        if(intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")){//去电

            mIncomingFlag = false;
            String out_number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Log.i("testing","打电话:"+out_number);
            return;
        }
        else{//来电
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The state comes from TelephonyManager rather than from the intent, so it reflects
            // the phone at delivery time.
            switch(tm.getCallState()){
                case TelephonyManager.CALL_STATE_RINGING:
                    mIncomingNumber = intent.getStringExtra("incoming_number");
                    Log.i("testing","来电   :"+mIncomingNumber );
                    mIncomingFlag = true;//标识当前是来电
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    mIncomingNumber = intent.getStringExtra("incoming_number");
                    callover = true;
                    Log.i("testing","接听:"+mIncomingNumber);
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    Log.i("testing","挂断111:"+mIncomingNumber);
                    // The flags are cleared here only after a call that rang or was answered.
                    if((mIncomingFlag==true)||(callover==true)){
                        Log.i("testing","挂断:"+mIncomingNumber );
                        mIncomingFlag = false;
                        callover = false;
                    }
                    break;
            }
        }
        Log.i("testing","hello" );
    }

}
