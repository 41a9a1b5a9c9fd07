package com.welvotra.dairyqueen.mydq.pagepresenter.registration;

import android.content.Context;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Mutable state shared by the registration pages: what the user typed on the first page and what
 * Facebook supplied.
 */
@Getter
@Setter
public class RegistrationContext {

	private final Context context;

	private String firstName;
	private String lastName;
	private String emailAddress;
	private String password;
	/** Null when unknown. */
	private Date dateOfBirth;
	private String facebookId;
	private boolean useFacebookProfileImage;
	private String profileImageUrl;

	public RegistrationContext(Context context) {
		this.context = context;
	}
}
