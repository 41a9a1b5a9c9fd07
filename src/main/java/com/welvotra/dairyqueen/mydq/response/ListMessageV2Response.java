/*
 * Message-list reply that is itself an ArrayList of MessageV2 and also a Response, instead of
 * wrapping a data field.
 */
package com.welvotra.dairyqueen.mydq.response;

import com.welvotra.dairyqueen.mydq.model.messageV2.MessageV2;
import com.dradelio.libdroid.network.Response;

import java.util.ArrayList;

public class ListMessageV2Response extends ArrayList<MessageV2> implements Response {

}
