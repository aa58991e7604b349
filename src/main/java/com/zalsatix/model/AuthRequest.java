/*
 * Builds the request bodies for the authentication web service. Each static factory sets only the
 * profile fields its login style needs and wraps the credentials in a one-entry login list. The
 * entry's type tag marks a social network login, an "ili" email and password login, or an "others"
 * username login. checkValidSignIn checks a request built by createSignInData before it is sent.
 */
package com.zalsatix.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Structure for authentication web service requests
 */
public class AuthRequest {
	public static final String KEY = "form_data";
	/**
	 * Package-private fields stay null unless a factory sets them.
	 */
	String firstName, gender, lastName, appId, profilePic, email;
	String nickName, dob,_id;
	public static class Login {
		String type;
		String email;
		String password;
		String id;
	}
	/**
	 * Every factory leaves exactly one entry here; an AuthRequest built with the plain constructor
	 * leaves the list null.
	 */
	List<Login> login;
	
	
	/**
	 * The network id goes into the login entry's id with no password, and nickName and dob stay
	 * null; unlike the other factories, email is stored at the top level.
	 */
	public static AuthRequest createSocialMediaAuthentication(String socialNetworkType, String socialNetworkId, String firstName, String lastName,String email, String gender,String profilePic, String appId) {
		AuthRequest authRequest = new AuthRequest();
		authRequest.firstName = firstName;
		authRequest.lastName = lastName;
		authRequest.email = email;
		authRequest.appId = appId;
		authRequest.gender =gender;
		authRequest.profilePic=profilePic;
		
		Login requiredLogin = new Login();
		requiredLogin.id = socialNetworkId;
		requiredLogin.type = socialNetworkType;
		
		authRequest.login = new ArrayList<Login>();
		authRequest.login.add(requiredLogin);
		Log.e("request",authRequest.toString());
		return authRequest;
	
	}
	
	
	/**
	 * Fills the full profile and puts email and password in an "ili" login entry, which leaves the
	 * top-level email null; this is the shape checkValidSignIn accepts.
	 */
	public static AuthRequest createSignInData(String email, String password, String firstName, String lastName,String nickname, String appId, String dob, String gender) {
		AuthRequest authRequest = new AuthRequest();
		authRequest.firstName = firstName;
		authRequest.lastName = lastName;
		authRequest.nickName = nickname;
		authRequest.appId = appId;
		authRequest.gender = gender;
		authRequest.dob = dob;
		
		Login requiredLogin = new Login();
		requiredLogin.email = email;
		requiredLogin.password = password;
		requiredLogin.type = "ili";
		
		authRequest.login = new ArrayList<Login>();
		authRequest.login.add(requiredLogin);
		return authRequest;
	
	}
	
	public static AuthRequest createEmail(String emailId, String password, String appId) {
		AuthRequest authRequest = new AuthRequest();
		authRequest.appId = appId;
		
		Login requiredLogin = new Login();
		requiredLogin.email = emailId;
		requiredLogin.password = password;
		requiredLogin.type = "ili";
		
		authRequest.login = new ArrayList<Login>();
		authRequest.login.add(requiredLogin);
		return authRequest;
	
	}
	
	/**
	 * The username goes into the login id with no password, under type "others".
	 */
	public static AuthRequest createUsername(String userName, String appId) {
		AuthRequest authRequest = new AuthRequest();
		authRequest.appId = appId;
		
		Login requiredLogin = new Login();
		requiredLogin.id = userName;
		requiredLogin.type = "others";
		
		authRequest.login = new ArrayList<Login>();
		authRequest.login.add(requiredLogin);
		return authRequest;
	
	}
	
	public static boolean checkValidSignIn (AuthRequest authRequest){
		// Needs a non-empty login list or get(0) throws; nickName is not checked, and empty
		// strings pass as present.
		if(authRequest.dob != null && authRequest.gender != null && authRequest.firstName != null && authRequest.lastName != null && authRequest.appId != null && authRequest.login.get(0).email != null && authRequest.login.get(0).password != null){
			return true;
		}else{
			return false;	
		}
			
		
	}
}
