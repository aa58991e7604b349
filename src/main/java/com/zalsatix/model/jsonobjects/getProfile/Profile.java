/*
 * Holds the user profile read from the server as a serializable bean, plus one profile shared
 * through a static field. fetchProfile runs two requests in sequence. The first stores its result
 * in the static field. If that result is non-null, fetchProfileImageUrl then asks for the profile
 * again and copies only its image URL onto the stored one. It then hands the stored profile to the
 * cache tree and saves the tree. Image URLs pass through setImageURL, so the prefixing rule
 * applies to both incoming values.
 */
package com.zalsatix.model.jsonobjects.getProfile;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;

import java.io.Serializable;

public class Profile implements Serializable {

	private String firstName;
	private String lastName;
	/**
	 * Returned by getFields as this same array, so a caller that changes its elements changes the
	 * profile's copy.
	 */
	private String[] fields;
	private String id;
	private String nickName;
	private String email;
	private String image;
	private String gender;
	private String isApproved;
	private String middleName;
	private String verified;
	private String address;
	private String homePhone;
	private String cellPhone;
	private String state;
	private String dob;
	private String user_pin;
	private String app_pin;
	private String zipcode;
	private String city;
    private String appId;

	/**
	 * Shared by fetchProfile and fetchProfileImageUrl across both requests; being static, it is
	 * not written out when a Profile is serialized.
	 */
	private static Profile profile;
	
	public String[] getFields() {
		return fields;
	}
	
	public void setFirstName(String firstname){
		firstName=firstname;
	}
	
	public void setLastName(String lastname){
		lastName=lastname;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getNickname() {
		return nickName;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public String getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public String getApp_pin() {
		return app_pin;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	public String getCity() {
		return city;
	}

	public String getDob() {
		return dob;
	}

	public String getGender() {
		return gender;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String getIsApproved() {
		return isApproved;
	}

	public String getMiddleName() {
		return middleName;
	}

	public String getState() {
		return state;
	}

	public String getUser_pin() {
		return user_pin;
	}

	public String getVerified() {
		return verified;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setNickname(String nickname){
		this.nickName=nickname;
	}
	
	public String getImageURL() {
		return image;
	}
	
	public void setImageURL(String imageurl) {
		// Relative image paths are resolved against the media host
		if(imageurl != null && imageurl.startsWith("/img/")){
			this.image = "http://www.media-host.example" + imageurl;
		}else{
			this.image = imageurl;
		}
	}

	public static void fetchProfile(final Context context) {
		IliApplication.getInstance().getIliRequester().tempGetProfileBase(new NetworkResponseHandler<Profile>() {
			@Override
			public void onSuccess(Profile temp_profile) {
				// Stored even when null, which replaces any earlier profile and skips the image
				// request below.
				profile = temp_profile;
				if (profile != null) {
					fetchProfileImageUrl();
				}
			}

			@Override
			public void onServerFailed(GeneralResponse.Error error) {
				// Only this first request turns a server failure into a toast; the image request
				// below has no such override.
				Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onRequestAddedToQueue(int reqId) { }


			@Override
			public void handleCommonErrorBehaviour() { }

		});
	}

	/**
	 * Reads the static profile, which a later fetch can have cleared by the time the answer
	 * arrives; the answer is then dropped.
	 */
	private static void fetchProfileImageUrl() {
		IliApplication.getInstance().getIliRequester().getProfile(new NetworkResponseHandler<Profile>() {
			@Override
			public void onSuccess(Profile tempProfile) {
				if (tempProfile != null && profile != null) {
					// Goes through setImageURL, so a relative "/img/" path from the second
					// response is prefixed before caching.
					profile.setImageURL(tempProfile.getImageURL());
					boolean result = IliApplication.getInstance().
							getCacheTree().setProfile(profile);
					// Logs whether the cache tree accepted the profile; saveTree below is called
					// whatever this returns.
					Log.e("PIC", String.valueOf(result));

					IliApplication.getInstance().getCacheTree().saveTree();
				}
			}

			@Override
			public void onRequestAddedToQueue(int reqId) { }

			@Override
			public void handleCommonErrorBehaviour() { }
		});

	}

}
