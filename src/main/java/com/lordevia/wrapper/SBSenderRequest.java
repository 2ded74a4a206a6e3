/*
 * Request body whose four fields Gson serializes under the short keys cid, uid, bid and otp. The
 * full constructor does not store its otp argument but the value OtpHelper.generateOtp derives
 * from it, and can throw that call's exceptions.
 */
package com.lordevia.wrapper;

import com.google.gson.annotations.SerializedName;
import com.lordevia.wrapper.otp.OtpHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class SBSenderRequest {

	@SerializedName("cid")
	 String companyId;

	@SerializedName("uid")
	 String userId;

	@SerializedName("bid")
	 String branchId;

	@SerializedName("otp")
	 String otp;
	
	public SBSenderRequest(String companyId, String userId, String branchId, String otp)
			throws NoSuchAlgorithmException, InvalidKeyException, IOException {
		super();
		this.companyId = companyId;
		this.userId = userId;
		this.branchId = branchId;
		// Generate otp
		this.otp = OtpHelper.generateOtp(otp);
	}

	public SBSenderRequest() {
		super();
	}

}
