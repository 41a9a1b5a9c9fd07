package com.welvotra.dairyqueen.mydq.serverfacade;

import com.welvotra.dairyqueen.mydq.network.DqOperationCallback;
import com.welvotra.dairyqueen.mydq.network.RequestFactory;
import com.welvotra.dairyqueen.mydq.network.ResponseParser;
import com.welvotra.dairyqueen.mydq.network.SimpleNetworkOperation;
import com.welvotra.dairyqueen.mydq.response.CheckEmailAvailabilityResponse;
import com.welvotra.dairyqueen.mydq.response.GatewayResponse;
import com.welvotra.dairyqueen.mydq.response.GetUserResponse;
import com.welvotra.dairyqueen.mydq.response.UpdateUserResponse;
import com.dradelio.libdroid.network.Request;
import com.dradelio.libdroid.network.RequestCallback;
import com.dradelio.libdroid.tools.StringUtils;

import java.util.Map;

/**
 * Static wrappers for the "user/" gateway calls. Every call POSTs its arguments, and none adds a
 * request id.
 */
public class UserFacade {

	// - Constants : public --------------------------------------------------------------------
	
	public static final String PATH = "user/";

	// - Functions : public --------------------------------------------------------------------


	public static void activate(final String email, final String code, final String password, final String pin, final DqOperationCallback<GetUserResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "activate");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			// Activation needs no token. It sends the email, the code and the new password.
			args.put("email", email);
			args.put("code", code);
			args.put("password", password);
			// The PIN is optional at activation and is left out when null.
			if (pin != null) {
				args.put("pin", pin);
			}
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GetUserResponse r = ResponseParser.parseResponse(response, GetUserResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * Calls the same "get" path as getUser. The only difference is that the id is always put here,
	 * even when null or empty. Both parse the reply as GetUserResponse.
	 */
	public static void getRoles(final String token, final String id, final DqOperationCallback<GetUserResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "get");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("id", id);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GetUserResponse r = ResponseParser.parseResponse(response, GetUserResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	public static void getUser(final String token, final String id, final DqOperationCallback<GetUserResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "get");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			// A null or empty id is left out, so the request then carries only the token.
			if (!StringUtils.isEmpty(id)) {
				args.put("id", id);
			}
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GetUserResponse r = ResponseParser.parseResponse(response, GetUserResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	/**
	 * logout sends only the token. The reply is parsed as a plain GatewayResponse.
	 */
	public static void logout(final String token, final DqOperationCallback<GatewayResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "logout");
		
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
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}

	
	/**
	 * updatePIN always sends the PIN. pinOnly is sent only when non-null, so null omits the key
	 * while false is sent as "false".
	 */
	public static void updatePIN(final String token, final String pin, final Boolean pinOnly, final DqOperationCallback<GatewayResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "updatePIN");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("pin", pin);
			if (pinOnly != null) {
				args.put("pinOnly", pinOnly.toString());
			}
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}
	
	
	/**
	 * updatePassword sends the token and the new password, with no check on either.
	 */
	public static void updatePassword(final String token, final String password, final DqOperationCallback<GatewayResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "updatePassword");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("password", password);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * delete sends the token, the id and the login together. All three are put without null
	 * checks.
	 */
	public static void delete(final String token, final String id, final String login, final DqOperationCallback<GatewayResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "delete");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("id", id);
			args.put("login", login);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * getByLogin looks a user up by login under the caller's token.
	 */
	public static void getByLogin(final String token, final String login, final DqOperationCallback<GetUserResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "getByLogin");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			args.put("login", login);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GetUserResponse r = ResponseParser.parseResponse(response, GetUserResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * Only the token is required. Each other field is sent only when non-null, so null leaves that
	 * field out of the request while an empty string is still sent.
	 */
	public static void update(final String token, final String firstName, final String lastName, final String email, final String phone, final Integer favoriteStoreId, final String birthdate, final DqOperationCallback<UpdateUserResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "update");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("token", token);
			if (firstName != null) {
				args.put("firstName", firstName);
			}
			if (lastName != null) {
				args.put("lastName", lastName);
			}
			if (email != null) {
				args.put("email", email);
			}
			if (phone != null) {
				args.put("phone", phone);
			}
			if (favoriteStoreId != null) {
				// The store id goes out as a decimal string, e.g. 42 becomes "42".
				args.put("favoriteStoreId", Integer.toString(favoriteStoreId));
			}
			if (birthdate != null) {
				args.put("birthdate", birthdate);
			}
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final UpdateUserResponse r = ResponseParser.parseResponse(response, UpdateUserResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * forgotPassword needs no token. It sends only the login.
	 */
	public static void forgotPassword(final String login, final DqOperationCallback<GatewayResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "forgotPassword");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("login", login);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final GatewayResponse r = ResponseParser.parseResponse(response, GatewayResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}


	/**
	 * checkEmailAvailability needs no token, so it can be called before an account exists.
	 */
	public static void checkEmailAvailability(final String email, final DqOperationCallback<CheckEmailAvailabilityResponse> callback) {
		
		// Create a network request to the matching gateway path.
		final Request request = RequestFactory.createRequest(PATH + "checkEmailAvailability");
		
		// construct the arguments for this operation.
		final Map<String, String> args = RequestFacade.getArgs();
		{
			args.put("email", email);
		}
		
		// Create a network operation to perform the request.
		final SimpleNetworkOperation op = SimpleNetworkOperation.post(
				args
				);
		
		// Execute the network request, and sends the network operation with it. 
		request.execute(op, new RequestCallback() {
			@Override
			protected void onCompletion(String response) {
				final CheckEmailAvailabilityResponse r = ResponseParser.parseResponse(response, CheckEmailAvailabilityResponse.class);
				
				if (callback != null) {
					callback.execute(r);
				}
			}
		});
	}
	
}
