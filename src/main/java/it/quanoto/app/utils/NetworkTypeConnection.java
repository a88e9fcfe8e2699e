/*
 * Reports whether the device has a usable network and whether it is Wi-Fi. Each public check first
 * refreshes the connectivity and telephony handles from the stored Context, so the answer reflects
 * the network at call time, not at construction.
 */
package it.quanoto.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkTypeConnection {

    private ConnectivityManager connectivityManager;
    private NetworkInfo netInfo ;
    private Context context ;
    private TelephonyManager telephonyManager ;


    public NetworkTypeConnection(Context activity){
        context = activity ;

    }
    /**
     * netInfo is null when no network is active, and both checks test for that before using it.
     */
    private void checkCurrentConn(){
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        netInfo = connectivityManager.getActiveNetworkInfo();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isWiFiNetwork(){
        checkCurrentConn();
        if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            // Connesso tramite WiFi
            return true  ;

        }
        return false  ;
    }
    public boolean isConnected(){
        checkCurrentConn();
        // A non-Wi-Fi network counts only when the SIM is ready, so mobile data without a usable
        // SIM reports false even if netInfo exists.
        if (isWiFiNetwork()){
            return netInfo.isConnected();

        }else if (netInfo!= null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY){
            return netInfo.isConnected() ;

        }
        return false  ;
    }
}
