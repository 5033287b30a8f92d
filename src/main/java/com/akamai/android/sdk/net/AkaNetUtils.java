package com.akamai.android.sdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.akamai.android.sdk.util.AnaUtils;

import java.net.InetAddress;
import java.util.List;

public class AkaNetUtils {
    /**
     *	Local DNS resolver IP address
     */
    private transient volatile String localDns;
    private transient volatile String wifiSubType;

    /**
     * Network / Bearer details
     */
    private transient volatile String networkType, cellSubType;

    private ConnectivityManager connectivityManager;
    private WifiManager wifiManager;
    private final ConnectivityReceiver receiver = new ConnectivityReceiver();
    private final Object lock = new Object();

    AkaNetUtils(ConnectivityManager connectManager) {
        // Fields start empty rather than null so getters never return null.
        localDns = "";
        wifiSubType = "";
        cellSubType = "";
        networkType = "";
        connectivityManager = connectManager;
    }

    public void init(Context appContext) {
        // initialize wifi/cell service queries
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        
        // listen to connectivity changes
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                // Registration failure is ignored; values then stay at whatever init set.
                appContext.getApplicationContext().registerReceiver(receiver, filter);
            } catch(Exception ex) {
                // safe to ignore
            }
        }

        // setup initial values for connectivity-related values
        if (isConnected()) {
            updateLocalDns();
            updateNetworkType();
        }
    }
    
    private boolean isConnected() {
    	NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    	return info != null && info.isConnected();
    }

    /**
     * Update network information
     */
    private void updateNetworkType() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
        	// For WIFI network, we grab wifi-specific details
        	synchronized(lock) {
        		// Only the fields for the current network type change; cellSubType is left over
        		// after a switch to Wi-Fi.
        		wifiSubType = wifiLinkGeneration();
        		networkType = "wifi";
        	}
        } else if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
        	synchronized(lock) {
        		networkType = "cell";
        		cellSubType = AnaUtils.getNetworkGen(activeNetwork.getSubtype());
        	}
        }
    }

    /**
     * Update local DNS information
     */
    private void updateLocalDns() {
        // Below API 21 the DNS value stays at its previous value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	// API level 21 (android 5.0) and above has the DNS servers
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if(activeNetwork == null || !activeNetwork.isConnected()) {
            	return;
            }
            
            Network[] networks = connectivityManager.getAllNetworks();
            for(Network n : networks) {
            	NetworkInfo netInfo = connectivityManager.getNetworkInfo(n);
            	// Only a connected network of the same type as the active one is used for DNS.
            	if(netInfo != null && 
            			netInfo.getType() == activeNetwork.getType() &&
            			netInfo.isConnected()) {
            		LinkProperties link = connectivityManager.getLinkProperties(n);
            		if(link != null) {
            			List<InetAddress> addrs = link.getDnsServers();
            			
            			// use the first network of the active type that reports DNS servers
            			if(addrs != null && !addrs.isEmpty()) {
            				synchronized(lock) {
            					localDns = addrs.get(0).getHostAddress();
            				}
            				return;
            			}
            		}
            	}
            }
        }
    }

    /**
     * Get speed of a wifi network.
     *
     * @return
     */
    private String wifiLinkGeneration() {
        if(wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if(wifiInfo != null) {
                int speed = wifiInfo.getLinkSpeed(); // speed in Mbps

                // Link speed in Mbps is mapped to the highest Wi-Fi standard that reaches it, e.g.
                // 300 becomes "N".
                if (speed <= 0) {
                    return "";

                } else if (speed <= 11) {
                    return "B";

                } else if (speed <= 54) {
                    return "G";

                } else if (speed <= 600) {
                    return "N";

                } else if (speed <= 6934) {
                    return "AC";

                } else {
                    return "AD";
                }
            }
        }

        return "";
    }

    /**
     * Get Local DNS IP address.
     * 
     * @return Local DNS IP address
     */
    public String getLocalDns() {
        return localDns;
    }

    /**
     * Get Wi-Fi link generation i.e., b, g, n, ...
     * @return Wi-Fi link generation i.e., b, g, n
     */
    public String getWifiSubType() {
        return wifiSubType;
    }

    /**
     * Get network type
     * @return network type
     */
    public String getNetworkType() {
        return networkType;
    }

    /**
     * Get cellular generation.
     * @return cellular generation
     */
    public String getCellSubType() {
        return cellSubType;
    }

    /**
     * BroadcastReceiver to update network stats
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On disconnect, networkType and cellSubType keep their last values.
			if(!isConnected()) {
	    		synchronized(lock) {
	    			localDns = "";
	    			wifiSubType = "";
	    		}
	    		
	    		return;
	    	}
	    	
	    	updateLocalDns();
	    	updateNetworkType();
			VocAccelerator mgr = VocAccelerator.getInstance();
			// Any network change discards recorded winning IPs, since they belonged to the old
			// path.
			mgr.getMultiPathHandler().clearWinnerIps();
		}
	}
}
