/*
 * Adds a flag that DqCustomerNetworkRequest reads to double its read timeout.
 */
package com.welvotra.dairyqueen.mydq.network;

import com.dradelio.libdroid.network.NetworkOperation;

public interface DqNetworkOperation extends NetworkOperation {

    boolean isLongOperation();
}
