package com.torvibex.orbitx.publisher.service;

import com.torvibex.mapping3d.model.user.User;
import com.torvibex.tool.Strings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utilities that handle password-related operations.
 */
public class PasswordUtil {
	
	/**
	 * Checks that a password matches the stored password
	 * @param u User
	 * @param password User password
	 * @return True if it matches
	 * @throws NoSuchAlgorithmException Thrown if the algorithm is not found
	 */
	public static boolean checkUserPassword(User u, String password) throws NoSuchAlgorithmException {
		return Strings.equalsIgnoreCase(hashPassword(password), u.password);
	}

    /**
     * Creates a password hash
     * @param s Password
     * @return Hex-encoded SHA-256 hash of the password
     * @throws NoSuchAlgorithmException  if the algorithm isn't found
     */
    public static String hashPassword(String s) throws NoSuchAlgorithmException{
        MessageDigest hasher = MessageDigest.getInstance("SHA-256");
        byte[] digest = hasher.digest(Strings.stringToBytes(s, "UTF-8"));
        StringBuffer buff = new StringBuffer();
        for (int i=0;i<digest.length;i++) {
			String hex = Integer.toHexString(0xff & digest[i]);
			if (hex.length() == 1) buff.append('0');
			buff.append(hex);
		}
        String hash = buff.toString();
        return hash;
    }

	/**
	 * Checks if a string has only ASCII 33-126 characters
	 * @param password Password
	 * @return True if safe
	 */
	public static boolean checkSecureString(String password){
		boolean secure = true;
		for (byte b : password.getBytes()){
			if (b<33 || b > 126) {
				secure = false;
			}
		}
		return secure;
	}
	
	/**
	 * Sets password policy properties.
	 * @param appProperties the application properties
	 * @return Array containing password policy properties.
	 */
	public static String[] setPasswordPolicyProps(Properties appProperties){
		String passwordLength = appProperties.getProperty("password.policy.passwordlength");
		if(passwordLength==null || "".equals(passwordLength)){
			passwordLength = "0";
		}
		String includeLowercase = appProperties.getProperty("password.policy.lowercase");
		if(includeLowercase ==null){
			includeLowercase = "false";
		}
		String includeUppercase = appProperties.getProperty("password.policy.uppercase");
		if(includeUppercase ==null){
			includeUppercase = "false";
		}
		String includeDigit = appProperties.getProperty("password.policy.digit");
		if(includeDigit ==null){
			includeDigit = "false";
		}
		String includeSpecialCharacter = appProperties.getProperty("password.policy.specialcharacter");
		if(includeSpecialCharacter ==null){
			includeSpecialCharacter = "false";
		}
		String[] passwordPolicyProps = { passwordLength, includeLowercase,
				includeUppercase, includeDigit, includeSpecialCharacter };
		return passwordPolicyProps;
	}
	
	/**
	 * Checks if password matches password policy.
	 * @param passwd Password.
	 * @param appProperties Application properties.
	 * @return True if password matches password policy, else false.
	 */
	public static boolean checkPasswordPolicy(String passwd,Properties appProperties){
		boolean valid = true;
		String[] passwordPolicyProps = setPasswordPolicyProps(appProperties);
		int passwordLength = Integer.parseInt(passwordPolicyProps[0]);
		if (passwordLength!= 0 && passwd.length() < passwordLength) {
			return false;
		}
		char[] arr = passwd.toCharArray();
		if ("true".equals(passwordPolicyProps[1])) {
			boolean found = false;
			for (char c : arr) {
				if (Character.isLowerCase(c)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		if ("true".equals(passwordPolicyProps[2])) {
			boolean found = false;
			for (char c : arr) {
				if (Character.isUpperCase(c)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}

		if ("true".equals(passwordPolicyProps[3])) {
			boolean found = false;
			for (char c : arr) {
				if (Character.isDigit(c)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		if ("true".equals(passwordPolicyProps[4])) {
			Pattern p = Pattern.compile("[!\"@#$%&*()_+=|<>?\\/\\.\\;\\:{}\\[\\]~-]");
			Matcher m = p.matcher(passwd);
			boolean contains = m.find();
		    if(!contains){
		    	return false;
		    }
		}
		return valid;
	}
	
	/**
	 * Builds error message.
	 * @param appProperties Application properties.
	 * @return Error message.
	 */
	public static String policyErrorMessage(Properties appProperties){
		String[] passwordPolicyProps = setPasswordPolicyProps(appProperties);
		String errorMessage = "Password should have:";
		int passwordLength = Integer.parseInt(passwordPolicyProps[0]);
		if (passwordLength > 0) {
			errorMessage = errorMessage
					+ " At least a length of " + Integer.toString(passwordLength)+" characters.";
		}
		if ("true".equals(passwordPolicyProps[1])) {
			errorMessage = errorMessage
					+ " At least one lowercase letter.";
		}
		if ("true".equals(passwordPolicyProps[2])) {
			errorMessage = errorMessage
					+ " At least one uppercase letter.";
		}
		if ("true".equals(passwordPolicyProps[3])) {
			errorMessage = errorMessage + " At least one digit.";
		}
		if ("true".equals(passwordPolicyProps[4])) {
			errorMessage = errorMessage
					+ " At least one special character.";
		}

		return errorMessage;
	}
}
