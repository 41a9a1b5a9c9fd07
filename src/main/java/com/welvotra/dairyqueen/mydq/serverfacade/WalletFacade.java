/*
 * Sends wallet requests to the gateway under the "wallet/" path: list, list with balance, get one
 * wallet, get its balance, create or update a credit card, and delete. Each static method builds a
 * Request from RequestFactory and fills the map from RequestFacade.getArgs() with the token and
 * its own fields. It posts the map as a SimpleNetworkOperation, and in onCompletion parses the raw
 * response text with ResponseParser into the matching response type before handing it to the
 * caller's callback. No state is kept between calls, and results come back only through the
 * callback, never as a return value.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.model.gateway.CreditCardType;
import com.welvotra.dairyqueen.mydq.model.gateway.WalletAttributes;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.GetWalletBalanceResponse;
import com.welvotra.dairyqueen.mydq.response.GetWalletResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletResponse;
import com.welvotra.dairyqueen.mydq.response.ListWalletWithBalanceResponse;
import com.welvotra.dairyqueen.mydq.tools.RequestIdHelper;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;

import java.util.Map;

public class WalletFacade {

    /**
     * Prefix joined with each operation name, so list posts to "wallet/list" and getBalance posts
     * to "wallet/getBalance".
     */
    public static final String PATH = "wallet/";

    public static void list(String token, final DqOperationCallback<ListWalletResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "list");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        // The parsed response reaches the caller only through callback. A null callback is
        // allowed: the response is then parsed and dropped.
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                ListWalletResponse response = ResponseParser.parseResponse(responseData,
                        ListWalletResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    public static void listWithBalance(String token,
            final DqOperationCallback<ListWalletWithBalanceResponse> callback) {
        // Same argument set as list (token only); only the path and the parsed response type
        // differ.
        Request request = RequestFactory.createRequest(PATH + "listWithBalance");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                ListWalletWithBalanceResponse response = ResponseParser.parseResponse(
                        responseData, ListWalletWithBalanceResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    /**
     * walletId is sent unchanged as the "id" argument.
     */
    public static void get(String token, String walletId,
            final DqOperationCallback<GetWalletResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "get");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("id", walletId);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                GetWalletResponse response = ResponseParser.parseResponse(responseData,
                        GetWalletResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    /**
     * Shares get's argument set of token and "id"; only the path and the response type differ.
     */
    public static void getBalance(String token, final String walletId,
            final DqOperationCallback<GetWalletBalanceResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "getBalance");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("id", walletId);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                GetWalletBalanceResponse response = ResponseParser.parseResponse(responseData,
                        GetWalletBalanceResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    /**
     * attributes and isDefault must be non-null, because attributes getters and
     * isDefault.toString() are called unconditionally and a null throws NullPointerException
     * before anything is posted. accountName, firstName, lastName, card number, CVV and expiry are
     * put on every call. type, autoReload and each address field are added only when non-null. The
     * reply is parsed as GetWalletResponse, the same type get uses.
     */
    public static void createCreditCard(String token, String accountNumber, CreditCardType type,
            String accountCvv, String accountExpMonth, String accountExpYear, Boolean isDefault,
            WalletAttributes attributes,
            final DqOperationCallback<GetWalletResponse> callback) {

        Request request = RequestFactory.createRequest(PATH + "createCreditCard");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);

        args.put("accountName", attributes.getCardName());
        args.put("firstName", attributes.getFirstName());
        args.put("lastName", attributes.getLastName());

        args.put("accountNumber", accountNumber);
        args.put("accountCvv", accountCvv);
        args.put("accountExpMonth", accountExpMonth);
        args.put("accountExpYear", accountExpYear);
        // Sent as the Boolean's text, "true" or "false".
        args.put("isDefault", isDefault.toString());

        if (type != null) {
            // The type goes as its upper-cased toString text; with a null type the argument is
            // left out entirely.
            args.put("type", type.toString().toUpperCase());
        }
        if (attributes.getAutoReload() != null) {
            // Only a value equal to the String "true" is sent as "true"; any other non-null value,
            // such as "TRUE" or "1", is sent as "false".
            args.put("autoReload", Boolean.toString(attributes.getAutoReload().equals("true")));
        }

        if (attributes.getAddress1() != null) {
            args.put("address1", attributes.getAddress1());
        }
        if (attributes.getAddress2() != null) {
            args.put("address2", attributes.getAddress2());
        }
        if (attributes.getCity() != null) {
            args.put("city", attributes.getCity());
        }
        if (attributes.getState() != null) {
            args.put("state", attributes.getState());
        }
        if (attributes.getZip() != null) {
            args.put("zip", attributes.getZip());
        }
        if (attributes.getState() != null) {
            args.put("state", attributes.getState());
        }
        if (attributes.getCountry() != null) {
            args.put("country", attributes.getCountry());
        }

        // Of the wallet calls, only createCreditCard and delete pass their arguments through
        // RequestIdHelper.addRequestId before posting.
        RequestIdHelper.addRequestId(args);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                GetWalletResponse response = ResponseParser.parseResponse(responseData,
                        GetWalletResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    /**
     * Sends only the fields that are non-null, except isDefault, which is always sent and so must
     * be non-null. Unlike createCreditCard, it takes no card number or type and reads the expiry
     * month and year from attributes rather than from parameters. walletId is an Integer here and
     * is omitted when null.
     */
    public static void updateCreditCard(String token, Integer walletId, String accountCvv,
            Boolean isDefault, WalletAttributes attributes,
            final DqOperationCallback<GetWalletResponse> callback) {

        Request request = RequestFactory.createRequest(PATH + "updateCreditCard");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);

        args.put("isDefault", isDefault.toString());

        if (walletId != null) {
            // Integer.toString turns, for example, 42 into "42".
            args.put("id", Integer.toString(walletId));
        }
        if (attributes.getCardName() != null) {
            args.put("accountName", attributes.getCardName());
            // The card name goes out under both accountName and name.
            args.put("name", attributes.getCardName());
        }
        if (attributes.getFirstName() != null) {
            args.put("firstName", attributes.getFirstName());
        }
        if (attributes.getLastName() != null) {
            args.put("lastName", attributes.getLastName());
        }

        if (accountCvv != null) {
            args.put("accountCvv", accountCvv);
        }

        if (attributes.getExpMonth() != null) {
            args.put("accountExpMonth", attributes.getExpMonth());
        }
        if (attributes.getExpYear() != null) {
            args.put("accountExpYear", attributes.getExpYear());
        }
        if (attributes.getAutoReload() != null) {
            args.put("autoReload", Boolean.toString(attributes.getAutoReload().equals("true")));
        }
        if (attributes.getAddress1() != null) {
            args.put("address1", attributes.getAddress1());
        }
        if (attributes.getAddress2() != null) {
            args.put("address2", attributes.getAddress2());
        }
        if (attributes.getCity() != null) {
            args.put("city", attributes.getCity());
        }
        if (attributes.getState() != null) {
            args.put("state", attributes.getState());
        }
        if (attributes.getZip() != null) {
            args.put("zip", attributes.getZip());
        }
        if (attributes.getState() != null) {
            args.put("state", attributes.getState());
        }
        if (attributes.getCountry() != null) {
            args.put("country", attributes.getCountry());
        }

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                GetWalletResponse response = ResponseParser.parseResponse(responseData,
                        GetWalletResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }

    /**
     * walletId is sent as "id", and the reply is parsed into the base GatewayResponse type.
     */
    public static void delete(String token, final String walletId,
            final DqOperationCallback<GatewayResponse> callback) {
        Request request = RequestFactory.createRequest(PATH + "delete");
        Map<String, String> args = RequestFacade.getArgs();
        args.put("token", token);
        args.put("id", walletId);

        RequestIdHelper.addRequestId(args);

        SimpleNetworkOperation op = SimpleNetworkOperation.post(args);
        request.execute(op, new RequestCallback() {
            @Override
            protected void onCompletion(String responseData) {
                GatewayResponse response = ResponseParser.parseResponse(responseData,
                        GatewayResponse.class);
                if (callback != null) {
                    callback.execute(response);
                }
            }
        });
    }
}
