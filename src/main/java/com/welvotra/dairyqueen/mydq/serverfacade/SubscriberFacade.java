/*
 * Sends subscriber account requests to gateway paths under "v2/subscriber/": registration, login,
 * an API level check and a PIN lookup. Each method fills the argument map from
 * RequestFacade.getArgs(), wraps it in a SimpleNetworkOperation, executes the Request, and on
 * completion parses the response string into its typed response before passing it to the callback
 * if one was given. Registration also rewrites a server failure about an already taken email into
 * a localized message that includes the submitted address. Register, login and checkApiLevel all
 * send the API_LEVEL constant, so changing it affects all three calls.
 */
package com.welvotra.dairyqueen.mydq.serverfacade;

import android.content.Context;

import com.welvotra.dairyqueen.mydq.R;
import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.CheckApiLevelResponse;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.HasPinResponse;
import com.welvotra.dairyqueen.mydq.response.LoginResponse;
import com.dradelio.libdroid.core.AppContextHolder;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Map;

public class SubscriberFacade
{

    // - Constants : public --------------------------------------------------------------------

    public static final String PATH = "v2/subscriber/";

    /**
     * Sent as "apiLevel" by register, login and checkApiLevel, so the server sees the same level
     * from every one of these calls.
     */
    private static final int API_LEVEL = 3;

    /**
     * Compared as a prefix against the lowercased server message, so it must stay lowercase to
     * match; for example a message "Email address taken" lowercases to "email address taken",
     * which starts with this text.
     */
    private static final String ACCOUNT_ALREADY_EXISTS_ERROR_MESSAGE = "email address tak";

    // - Functions : public --------------------------------------------------------------------

    public static void register(final String firstName, final String lastName, final String password, final String phone, final String email, final String birthdate, final String timezone, final Integer favoriteStoreId, final Boolean optInSms,
            final Boolean optInEmailPromotions,
            final DqOperationCallback<LoginResponse> callback)
    {

        // Create a network request to the matching gateway path.
        final Request request = RequestFactory.createRequest(PATH + "register");

        // construct the arguments for this operation.
        final Map<String, String> args = RequestFacade.getArgs();
        {
            args.put("firstName", firstName);
            args.put("lastName", lastName);
            args.put("password", password);
            args.put("email", email);
            args.put("timezone", timezone);

            // apiLevel and deviceType are sent on every registration, unlike the fields below,
            // which are added only when non-null.
            args.put("apiLevel", Integer.toString(API_LEVEL));
            args.put("deviceType", "ANDROID");

            // Null optional values are left out entirely rather than sent as empty strings, so the
            // server receives no key for them.
            if (optInSms != null)
            {
                args.put("optInSms", optInSms.toString());
            }
            if (optInEmailPromotions != null)
            {
                args.put("optInEmailPromotions", optInEmailPromotions.toString());
            }
            if (phone != null)
            {
                args.put("phone", phone);
            }
            if (birthdate != null)
            {
                args.put("birthdate", birthdate);
            }
            if (favoriteStoreId != null)
            {
                // The null check above keeps Integer.toString from throwing while unboxing
                // favoriteStoreId.
                args.put("favoriteStoreId", Integer.toString(favoriteStoreId));
            }
        }

        // Create a network operation to perform the request.
        final SimpleNetworkOperation op = SimpleNetworkOperation.post(
                args, true
                );

        // Execute the network request, and sends the network operation with it.
        request.execute(op, new RequestCallback()
        {
            @Override
            protected void onCompletion(String response)
            {
                // The parsed response is not final because the translation step below may change
                // its message before the callback sees it.
                LoginResponse r = ResponseParser.parseResponse(response, LoginResponse.class);

                // Runs before the callback so the caller receives the rewritten message; args is
                // the same map filled above, so the email shown is the one that was submitted.
                translateUserRegisterErrorMessage(r, args);

                if (callback != null)
                {
                    callback.execute(r);
                }
            }
        });
    }

    /**
     * Changes the message only when the response exists, has Failure status and carries a
     * non-empty message starting with the constant; any other response passes through untouched.
     */
    private static void translateUserRegisterErrorMessage(LoginResponse response, Map<String, String> args)
    {
        if ((response != null) && (response.getStatus() == GatewayResponse.ResponseStatus.Failure) && !StringUtils.isEmpty(response.getMessage()))
        {
            String originalErrorMessage = response.getMessage();
            if (originalErrorMessage.toLowerCase().startsWith(ACCOUNT_ALREADY_EXISTS_ERROR_MESSAGE))
            {
                // The static helper has no activity of its own, so it resolves the localized
                // string through the application context, passing the submitted email as the
                // format argument.
                Context context = AppContextHolder.getAppContext();
                response.setMessage(
                        context.getString(R.string.createAccountActivity_emailAlreadyExists, args.get("email")));
            }
        }
    }

    public static void login(final String email, String password, final String timezoneId, final DqOperationCallback<LoginResponse> callback)
    {

        // Create a network request to the matching gateway path.
        final Request request = RequestFactory.createRequest(PATH + "login");

        // construct the arguments for this operation.
        final Map<String, String> args = RequestFacade.getArgs();
        {
            args.put("email", email);
            args.put("password", password);

            args.put("apiLevel", Integer.toString(API_LEVEL));
            args.put("deviceType", "ANDROID");
            // A null or empty timezoneId leaves the key out, so the server gets no timezone
            // instead of a blank one.
            if (!StringUtils.isEmpty(timezoneId))
            {
                args.put("timezoneId", timezoneId);
            }
        }

        // Create a network operation to perform the request.
        final SimpleNetworkOperation op = SimpleNetworkOperation.post(
                args
                );

        // Execute the network request, and sends the network operation with it.
        request.execute(op, new RequestCallback()
        {
            @Override
            protected void onCompletion(String response)
            {
                final LoginResponse r = ResponseParser.parseResponse(response, LoginResponse.class);

                // The response is parsed even when no callback is given, so a caller can pass null
                // and ignore the result.
                if (callback != null)
                {
                    callback.execute(r);
                }
            }
        });
    }

    /**
     * Needs no token and uses a GET operation instead of POST, with the API level as its only
     * argument.
     */
    public static void checkApiLevel(final DqOperationCallback<CheckApiLevelResponse> callback)
    {

        // Create a network request to the matching gateway path.
        final Request request = RequestFactory.createRequest(PATH + "checkApiLevel");

        // construct the arguments for this operation.
        final Map<String, String> args = RequestFacade.getArgs();
        {
            args.put("apiLevel", Integer.toString(API_LEVEL));
        }

        // Create a network operation to perform the request.
        final SimpleNetworkOperation op = SimpleNetworkOperation.get(
                args
                );

        // Execute the network request, and sends the network operation with it.
        request.execute(op, new RequestCallback()
        {
            @Override
            protected void onCompletion(String response)
            {
                final CheckApiLevelResponse r = ResponseParser.parseResponse(response, CheckApiLevelResponse.class);

                if (callback != null)
                {
                    callback.execute(r);
                }
            }
        });
    }

    /**
     * Posts only the session token and returns the result as a HasPinResponse.
     */
    public static void hasPin(final String token, final DqOperationCallback<HasPinResponse> callback)
    {

        // Create a network request to the matching gateway path.
        final Request request = RequestFactory.createRequest(PATH + "hasPin");

        // construct the arguments for this operation.
        final Map<String, String> args = RequestFacade.getArgs();
        {
            args.put("token", token);
        }

        // Create a network operation to perform the request.
        final SimpleNetworkOperation op = SimpleNetworkOperation.post(
                args
                );

        // Execute the network request, and sends the network operation with it.
        request.execute(op, new RequestCallback()
        {
            @Override
            protected void onCompletion(String response)
            {
                final HasPinResponse r = ResponseParser.parseResponse(response, HasPinResponse.class);

                if (callback != null)
                {
                    callback.execute(r);
                }
            }
        });
    }

}
