/*
 * Implements the "activation" license type, which checks a configured activation key on each timer
 * event and stores the resulting ActivationResponse in the license's type properties under
 * ACTIVATION_RESPONSE. A key whose characters 21–22 are "-D" is checked offline against an
 * attached dongle; any other key is posted as a JSON envelope to the activation service. On the
 * online path, the request is RSA-encrypted and the reply decrypted with a public key read from a
 * PEM file under the system path. The other LicenseType methods only read the stored response to
 * report the license string, failure codes, latest-version data and the next timer timestamps.
 * close() releases an online lease before clearing the stored values.
 */
package com.torvibex.toolx.license.engine;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;
import com.torvibex.tool.http.URLDownloader;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.license.LicenseKey;
import com.torvibex.tool.license.LicenseTag;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.toolx.license.License;
import com.torvibex.toolx.license.LicenseFailure;
import com.torvibex.toolx.license.LicenseType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import uk.microcosm.dinkeydongle.DinkeyPro;

/**
 * Holds no per-license fields; all per-license state lives in the map returned by
 * license.getTypeProperties(), shared by timerEvent, close and the getters.
 */
final class TypeActivation implements LicenseType {

    /**
     * A unique identifier for this client
     */
    private static final String clientIdentifier;
    private static boolean activated;
    /**
     * A simple date format for the date tags of license strings
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    static {
        // Created once when the class loads, so every activation request and lease close from this
        // process sends the same clientId.
        clientIdentifier = Identifier.createIdentifier(32);
        activated = false;
    }

    /**
     * Loads the activation service public key text from the filesystem.
     * Returns null if failed to load.
     */
    private static String loadPublicKeyText() {
        // Stays null if the file cannot be read or anything throws; loadPublicKey hands the result
        // straight to the PEM matcher.
        String value = null;
        try {
            String fileName = "<SYSTEMPATH>/system/activation_service_public_key.txt";
            // Resolves the <SYSTEMPATH> token through the settings meta mappings before reading.
            fileName = Settings.replaceMetaMappings(fileName);
            ArrayList<String> lines;
            if ((lines = FileSystem.readWholeTextFile(fileName)) != null) {
                // Lines are rejoined with "\n" so the multiline PEM pattern can anchor ^ and $ on
                // the header, body and footer lines separately.
                value = "";
                for (String line : lines) {
                    value += line + "\n";
                }
            }
        } catch (Exception e) {
            Message.printError("TypeActivation", e, "Failed to load activation service public key from filesystem!");
        }
        return value;
    }

    /**
     * Loads the activation service public key from the raw key text.
     * Throws NoSuchAlgorithmException if RSA algorithm is not supported
     */
    private static PublicKey loadPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // (?m) lets ^ and $ match at each line, and (?s) lets . cross newlines. Group 1 captures
        // the text between the dashed BEGIN line and the dashed END line, and replaceFirst("$1")
        // keeps only that Base64 body; text without such lines passes through unchanged.
        Pattern pem = Pattern.compile("(?m)(?s)^---*BEGIN.*---*$(.*)^---*END.*---*$.*");
        String publicKeyContent = loadPublicKeyText();
        String publicKeyPem = pem.matcher(publicKeyContent).replaceFirst("$1");
        // The MIME decoder skips the line breaks still inside the body; the bytes must be a DER
        // SubjectPublicKeyInfo for X509EncodedKeySpec.
        byte[] data = Base64.getMimeDecoder().decode(publicKeyPem);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(data));
        return pub;
    }

    /**
     * Decrypts an encrypted string.
     * The decrypted text is decoded using UTF-8.
     * <p>
     * Throws exceptions if the RSA algorithm is not available.
     */
    private static String decrypt(String s, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // Mirrors encrypt: the Base64 text is cut back into 256-byte ciphertext blocks, each block
        // is decrypted on its own, and the plaintexts are concatenated.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);

        // Split into chunks no larger than 256 bytes
        byte[] input = Base64.getDecoder().decode(s);
        // For example, 768 decoded bytes give three blocks of 256, matching what encrypt produces
        // for a plaintext of 401 to 600 bytes.
        byte[][] chunks = splitIntoChunks(input, 256);

        // Decrypt each block and append to plain text
        String plain = "";
        for (byte[] chunk : chunks) {
            byte[] decode = cipher.doFinal(chunk);
            // Each block's plaintext is decoded as UTF-8 separately before being appended.
            plain += Strings.bytesToString(decode, 0, decode.length, "UTF-8");
        }
        return plain;
    }

    /**
     * Encrypts a string with the given public key.
     * The incoming string is converted to bytes using UTF-8.
     * <p>
     * Throws exceptions if the RSA algorithm is not available.
     */
    private static String encrypt(String plain, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        byte[] input = Strings.stringToBytes(plain, "UTF-8");
        // 200 bytes keeps each chunk below the PKCS#1 v1.5 limit of 245 bytes for a 256-byte
        // modulus. For example, a 450-byte JSON body gives chunks of 200, 200 and 50 bytes, then
        // 768 output bytes, then Base64.
        int blocksize = 200;
        byte[][] chunks = splitIntoChunks(input, blocksize);
        // Each encrypted chunk takes 256 bytes
        byte[] output = new byte[chunks.length * 256];
        for (int scan = 0; scan < chunks.length; scan++) {
            byte[] crypto = cipher.doFinal(chunks[scan]);
            // Exactly 256 bytes are copied per chunk, so the key's modulus must be 256 bytes long;
            // decrypt relies on the same block size.
            System.arraycopy(crypto, 0, output, scan * 256, 256);
        }
        String os = Base64.getEncoder().encodeToString(output);
        return os;
    }

    /**
     * Splits the incoming array into blocks of a given block size.
     */
    private static byte[][] splitIntoChunks(byte[] input, int blockSize) {
        // The row count is ceil(length / blockSize): 450 bytes with size 200 gives 3 rows, and 400
        // bytes gives exactly 2. Empty input gives zero rows.
        byte[][] chunks = new byte[(int) Math.ceil((double) input.length / (double) blockSize)][];
        int scan = 0;
        int slice = 0;
        while (scan < chunks.length) {
            // Only the last chunk can be shorter, and only when the length is not an exact
            // multiple of blockSize.
            if ((slice + blockSize) > input.length) {
                // Partial
                chunks[scan] = new byte[input.length - slice];
                System.arraycopy(input, slice, chunks[scan], 0, input.length - slice);
            } else {
                chunks[scan] = new byte[blockSize];
                System.arraycopy(input, slice, chunks[scan], 0, blockSize);
            }
            slice += blockSize;
            scan++;
        }
        return chunks;
    }

    @Override
    public final String getName() {
        return "activation";
    }

    @Override
    public final boolean isOnline() {
        // Reported for the type as a whole; dongle keys are still verified without any network
        // request.
        return true;
    }

    /**
     * Activation keys require no local identifier.
     *
     * @return An array with no elements.
     */
    @Override
    public final String[] getLocalBindIdentifiers() {
        return new String[0];
    }

    /**
     * Null stays null instead of becoming quoted text. String fields of the request pass through
     * here, while clientTime is added unquoted.
     */
    private static String quote(String s) {
        if (s == null) {
            return null;
        } else {
            return "\"" + s + "\"";
        }
    }

    /**
     * Returns a url downloader configured with timeouts from the settings.
     */
    private static URLDownloader createDownloader() {
        // Each timeout is read from settings and falls back to 60000 when Numbers.getInteger
        // cannot supply a number.
        URLDownloader downloader = new URLDownloader();
        downloader.setTimeouts(
                Numbers.getInteger(Settings.get("activation.timeout.connect"), 60000),
                Numbers.getInteger(Settings.get("activation.timeout.read"), 60000));
        return downloader;
    }

    /**
     * Returns the attached dongle's number as text when the protection check passes and sdsn
     * matches. Any failure is logged and gives null, which makes activateDongle reject the key.
     */
    private static String getDongleIdentifier() throws Exception {
        try {
            String product = "Reader";
            product = "pdf" + product;
            DinkeyPro dongle = new DinkeyPro(product);
            dongle.function = 1;
            dongle.flags = 0;
            // Fresh random seeds in the range 0 to 2^30 are set before every check.
            dongle.seed1 = (int) (Math.random() * (1 << 30));
            dongle.seed2 = (int) (Math.random() * (1 << 30));
            dongle.cryptDris(172, 16, 126);
            int status = dongle.checkProtection();
            dongle.cryptDris(172, 16, 126);
            // A nonzero status rejects the dongle; the logged number is derived from it, for
            // example status 2 logs 4994.
            if (status != 0) {
                Message.print("TypeActivation", "Failed key error " + (int) (5000 - 3 * status));
                return null;
            }
            // A dongle that reports any other sdsn is rejected even when the protection check
            // passed.
            if (dongle.sdsn != 13068) {
                Message.print("TypeActivation", "Failed key developer");
                return null;
            }
            Message.print("TypeActivation", "Found identifier");
            // Converted to a String so activateDongle can compare it with the key's "dn" field.
            return "" + dongle.dongle_number;
        } catch (Exception e) {
            Message.print("TypeActivation", "Error while getting identifier, " + e.getClass().getName());
            return null;
        }
    }

    /**
     * Calls a method of the activation service.
     * For the encrypted check method the request is encrypted and the response decrypted
     * with the activation service public key.
     * <p>
     * If the previous response is not null, its lease id is sent along.
     *
     * @param activationKey A license activation key
     * @param response      The previous activation response, or null
     * @throws IOException If a network error occurs
     * @throws Exception   Thrown if anything goes wrong.
     */
    static ActivationResponse callActivationService(String productId, String activationKey, ActivationResponse response, String methodName) throws Exception {
        // Check the method requires encryption
        boolean encrypt = Strings.equals(methodName, "checkEncryptedActivation");
        // Prepare data
        int processors = Runtime.getRuntime().availableProcessors();
        // The processor count is appended to the host name, so a host "build01" with 8 processors
        // is sent as "build01/8".
        String hostName = Settings.replaceMetaMappings("<HOSTNAME>");
        // Add the total processors supported by this machine
        hostName += "/" + processors;
        String userName = Settings.replaceMetaMappings("<USERNAME>");
        String licenseHostName = "https://activation.licensing.example";
        // First, create the method post envelope
        DataKey postData = new DataKey("", "");
        postData.addChild(new DataKey("serviceName", "ActivationService"));
        postData.addChild(new DataKey("methodName", methodName));
        DataKey activationData = postData.addChild(new DataKey("parameters", "[]"));
        activationData.addChild(new DataKey("_explicitType", "activation.ActivationRequest"));
        activationData.addChild(new DataKey("clientId", quote(clientIdentifier)));
        // Sent in whole seconds, so 5999 ms of epoch time is sent as 5.
        activationData.addChild(new DataKey("clientTime", "" + (System.currentTimeMillis() / 1000L)));
        activationData.addChild(new DataKey("hostname", quote(hostName)));
        activationData.addChild(new DataKey("username", quote(userName)));
        activationData.addChild(new DataKey("productId", quote(productId)));
        activationData.addChild(new DataKey("developerId", quote("YOUR_DEVELOPER_ID")));
        activationData.addChild(new DataKey("releaseVersion", quote(Versions.CURRENT_VERSION)));
        activationData.addChild(new DataKey("activationKey", quote(activationKey)));
        activationData.addChild(new DataKey("platform", "java"));
        activationData.addChild(new DataKey("language", Settings.get("system.languagename")));
        // Its a lease call, add lease id
        if ((response != null) && (response.responseKey != null)) {
            activationData.addChild(new DataKey("leaseId", quote(response.getLeaseId())));
        }
        // Encrypt data
        String body = "";
        // Plain methods post the whole envelope as unencrypted JSON.
        if (!encrypt) {
            body = JSON.encode(postData);
        } else {
            // Encode the data for the post as JSON
            String raw = JSON.encode(activationData);
            // Encrypt and wrap in data block
            String encrypted = encrypt(raw, loadPublicKey());
            // Encrypted encode the data for the post
            postData = new DataKey("", "");
            postData.addChild(new DataKey("serviceName", "ActivationService"));
            postData.addChild(new DataKey("methodName", methodName));
            DataKey parameters = postData.addChild(new DataKey("parameters", "[]"));
            parameters.addChild(new DataKey("data", encrypted));
            body = JSON.encode(postData);
        }
        // Create downloader
        String content = null;
        URLDownloader downloader = createDownloader();
        downloader.setLog(true);
        downloader.getDefaultHeaderFields().put("Content-Type", "application/json; charset=utf-8");
        Message.print("TypeActivation", "Requesting license activation");
        Message.print("TypeActivation", "Posting '" + body + "'");
        byte[] activationKeyBytes = body.getBytes(Strings.CHARSET_UTF8);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Posts the UTF-8 body to the "/service" path and collects the reply in baos. An
        // IOException propagates to timerEvent, which then keeps the previous response.
        downloader.download(licenseHostName + "/service", null, activationKeyBytes, activationKeyBytes.length, baos, null);
        // The reply bytes are read as Latin-1 before JSON decoding.
        content = new String(baos.toByteArray(), Strings.CHARSET_LATIN1);
        // Decrypt if necessary
        String rawEncryptedResponse = content;
        String rawResponse = content;
        DataKey data = JSON.decode(content);
        // An encrypted reply carries Base64 ciphertext in its "data" child, and the decrypted text
        // is JSON that is parsed a second time. The plaintext, not the ciphertext, is kept as the
        // response string.
        if (encrypt) {
            String encrypted = data.getChildValue("data", null);
            content = decrypt(encrypted, loadPublicKey());
            rawResponse = content;
            // Reload with new response
            data = JSON.decode(content);
        }
        // The "online" type lets the constructor compute renewal times from leaseExpiry.
        return new ActivationResponse("online", productId, activationKey, rawResponse, data);
    }

    /**
     * Decodes the product license data embedded in a dongle activation key.
     * The attached activation response is returned as the response string.
     * Returns null if the dongle or the key data does not match.
     */
    private static ActivationResponse activateDongle(String productId, String activationKey) throws Exception {
        try {
            // Decoded key is the bit of the activation key after the dongle marker
            // Extract the dongle activation key dn|pi|ak|ar
            Properties keys = new Properties();
            String decoded;
            // The key layout is 21 key characters, the two-character "-D" marker, then a payload
            // from index 23. The payload is wrapped as "[sc3:...]", decoded by StringEncoder,
            // split into at most four "&" pieces, and each piece is split at "=". For example,
            // "dn=7&pi=P1&ak=...&ar={...}" yields four properties.
            String[] pairs = Strings.splitN(decoded = StringEncoder.decode("[sc3:" + activationKey.substring(23) + "]"), "&", 4);
            for (String pair : pairs) {
                String[] tokens = Strings.splitN(pair, "=", 2);
                keys.setProperty(tokens[0], tokens[1]);
            }
            // The visible 21-character key must equal the "ak" value inside the payload, tying the
            // payload to this key.
            String ak = activationKey.substring(0, 21);
            String dn = keys.getProperty("dn");
            String pi = keys.getProperty("pi");
            String ak2 = keys.getProperty("ak");
            String ar = keys.getProperty("ar");
            // The key is bound to the dongle number
            String identifier;
            // Without a dongle that passes the check, no response is produced at all.
            if ((identifier = getDongleIdentifier()) == null) {
                return null;
            }
            // The product id named in the payload must equal the license's product id.
            if (!pi.equals(productId)) {
                return null;
            }
            // Check the key info matches the decoded structure
            if (!pi.equals(productId)) {
                return null;
            }
            if (!ak2.equals(ak)) {
                return null;
            }
            // The key only works with the dongle whose number was embedded in "dn".
            if (!dn.equals(identifier)) {
                return null;
            }
            // The "ar" value is a stored activation reply parsed like a server reply. Its type
            // "dongle" leaves renewTimes null, so getTimerEventTimestamps returns null for it.
            DataKey data = JSON.decode(keys.getProperty("ar"));
            return new ActivationResponse("dongle", productId, activationKey, ar, data);
        } catch (Exception e) {
            // Malformed payloads or missing properties end here and yield null; timerEvent stores
            // that, and getLicenseFailure then reports 118.
            Message.print("TypeActivation", "Error while requesting dlicense for product '" + productId + "' with activation '" + activationKey + "'");
        }
        return null;
    }

    @Override
    public final String getLicenseString(License license) {
        // Null until a timerEvent has stored a response.
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        if (response != null) {
            return response.licenseString;
        }
        return null;
    }

    @Override
    public final int getLicenseType(License license) {
        return -1;
    }

    @Override
    public final LicenseFailure getLicenseFailure(License license) {
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        // 118 covers a check that never ran, a dongle mismatch, and a non-network error, since
        // each leaves no stored response.
        if (response == null) {
            return new LicenseFailure(118, null);
        } else if (response.isValid()) {
            return null;
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_CONCURRENT_USERS_EXCEEDED)) {
            return new LicenseFailure(117, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_ACTIVATION_NOT_STARTED)) {
            return new LicenseFailure(111, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_ACTIVATION_EXPIRED)) {
            return new LicenseFailure(110, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_PRODUCT_ID_MISMATCH)) {
            return new LicenseFailure(106, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_TIME_DEVIATION)) {
            return new LicenseFailure(128, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_INVALID_ACTIVATION_KEY)) {
            return new LicenseFailure(125, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_ACTIVATION_CANCELED)) {
            return new LicenseFailure(122, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_DEVELOPER_ID_MISMATCH)) {
            return new LicenseFailure(123, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_PRODUCT_INVALID)) {
            return new LicenseFailure(124, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_COMMUNICATION_ERROR)) {
            return new LicenseFailure(126, response.getStatusDetail());
        } else if (response.getStatusCode().equals(ActivationResponse.STATUS_MAINTENANCE_EXPIRED)) {
            return new LicenseFailure(129, response.getStatusDetail());
        } else {
            return new LicenseFailure(103, "Unknown status : '" + response.getStatusCode() + "'.");
        }
    }

    @Override
    public final String getProductLatestVersion(License license) {
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        // Null when no response is stored yet or the last check cleared it.
        if (response == null) {
            return null;
        }
        return response.getProductLatestVersion();
    }

    @Override
    public final Boolean getProductLatestVersionAccess(License license) {
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        if (response == null) {
            return null;
        }
        return response.getProductLatestVersionAccess();
    }

    @Override
    public final void timerEvent(License license) {
        // Get the details and call the activation server.
        // Note that this also looks for the dongle marker inside the activation key.
        HashMap<String, Object> values = license.getTypeProperties();
        // The configuration value is the activation key. An empty key returns early and leaves any
        // stored response untouched.
        String activationKey = license.getConfigurationValue();
        if (activationKey.length() == 0) {
            return;
        }
        String type = "online";
        // A key is treated as a dongle key only when it is longer than 23 characters and
        // characters 21–22 are "-D"; for example, 21 key characters plus "-D" plus a payload.
        if ((activationKey.length() != 21) && (activationKey.length() > 23)) {
            String code = activationKey.substring(21, 23);
            if (code.equals("-D")) {
                type = "dongle";
            }
        }
        String productId = license.getProductId();
        // The previous response is passed along so its lease id is sent with the new check.
        ActivationResponse eventData = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        try {
            ActivationResponse response;
            if (type.equals("dongle")) {
                response = activateDongle(productId, activationKey);
            } else {
                // Online keys always use the encrypted check method.
                response = callActivationService(productId, activationKey, eventData, "checkEncryptedActivation");
            }
            // The new response replaces the old one even when it is invalid, or null after a
            // dongle mismatch.
            values.put("ACTIVATION_RESPONSE", response);
        } catch (IOException e) {
            // Network problems keep the previous response
            Message.printError("TypeActivation", e, "Network error while requesting license for product '" + productId + "' with activation '" + activationKey + "'");
        } catch (Exception e) {
            Message.printError("TypeActivation", e, "Error while requesting license for product '" + productId + "' with activation '" + activationKey + "'");
            // Any other error clears the stored response, so getLicenseFailure reports 118. This
            // catch must stay after the IOException catch, or network errors would also clear the
            // response.
            values.put("ACTIVATION_RESPONSE", null);
        }
    }

    @Override
    public final long[] getTimerEventTimestamps(License license) {
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        // renewTimes exist only for valid online responses whose lease expires in the future.
        if ((response != null) && (response.renewTimes != null)) {
            return response.renewTimes;
        }
        return null;
    }

    /**
     * Closes a lease with the activation service.
     * Only online responses hold a lease with the service.
     */
    static void closeLease(ActivationResponse response) throws Exception {
        String licenseHostName = "https://activation.licensing.example";
        // Only online responses hold a lease with the service; dongle responses return without a
        // request.
        if (!response.type.equals("online")) {
            return;
        }
        // Send close message
        DataKey postData = new DataKey("", "");
        postData.addChild(new DataKey("serviceName", "ActivationService"));
        postData.addChild(new DataKey("methodName", "closeActivation"));
        DataKey closeLeaseRequest = postData.addChild(new DataKey("parameters", "[]"));
        closeLeaseRequest.addChild(new DataKey("_explicitType", "activation.CloseActivationRequest"));
        closeLeaseRequest.addChild(new DataKey("clientId", quote(clientIdentifier)));
        closeLeaseRequest.addChild(new DataKey("leaseId", quote(response.getLeaseId())));
        // The close request is always posted unencrypted, and the reply is parsed directly as
        // JSON.
        String body = JSON.encode(postData);
        // Create downloader
        String content = null;
        URLDownloader downloader = createDownloader();
        downloader.setLog(true);
        downloader.getDefaultHeaderFields().put("Content-Type", "application/json; charset=utf-8");
        Message.print("TypeActivation", "Requesting license close");
        byte[] activationKeyBytes = body.getBytes(Strings.CHARSET_UTF8);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        downloader.download(licenseHostName + "/service", null, activationKeyBytes, activationKeyBytes.length, baos, null);
        content = new String(baos.toByteArray(), Strings.CHARSET_LATIN1);
        DataKey data = JSON.decode(content);
        String status = data.getChildValue("statusCode", null);
        // Only status "ok" counts as closed; any other status is just logged. Exceptions propagate
        // to close(), which logs them.
        if (status.equals(ActivationResponse.STATUS_OK)) {
            Message.print("TypeActivation", "Lease succesfully closed.");
        } else {
            Message.print("TypeActivation", "Status: " + status);
        }
    }

    @Override
    public final void close(License license) {
        HashMap<String, Object> values = license.getTypeProperties();
        ActivationResponse response = (ActivationResponse) values.get("ACTIVATION_RESPONSE");
        // The service is only contacted when a lease id exists; the stored values are cleared in
        // every case.
        if ((response != null) && (response.getLeaseId() != null)) {
            try {
                closeLease(response);
            } catch (Exception e) {
                Message.printError("TypeActivation", e, "Error closing lease.");
            }
        }
        // Clear stored values
        values.clear();
    }

    @Override
    public final String toString() {
        return "[TypeActivation]";
    }

    /**
     * Builds a license string from the license tags of an activation response.
     * Date tags are converted from seconds to the yyyyMMdd format.
     *
     * @param responseKey An activation key response to build the license from
     * @return The license string
     */
    static String buildLicenseString(DataKey responseKey) {
        // A null key yields a null license string, for example for a response built without
        // decoded data.
        if (responseKey == null) {
            return null;
        }
        ArrayList<LicenseTag> list = new ArrayList<>();
        // Add "lv"
        list.add(new LicenseTag(LicenseTags.LICENSE_VERSION.getName(), "2"));
        // Unpack from data key
        DataKey tagsKey = responseKey.getChild("licenseTags");
        // Each child of "licenseTags" supplies a tag code (its name) and a tag value. Entries with
        // a null or empty name, or a null value, are logged and skipped, and the rest keep their
        // order after the version tag.
        for (DataKey tagData : tagsKey.listChildren()) {
            String tagCode = tagData.getName();
            String tagValue = tagData.getValue();
            if (tagCode == null) {
                Message.print("TypeActivation", "Tag name null for tag value '" + tagValue + "'");
                continue;
            } else if (tagCode.length() == 0) {
                Message.print("TypeActivation", "Tag name empty for tag value '" + tagValue + "'");
                continue;
            } else if (tagValue == null) {
                Message.print("TypeActivation", "Tag value null for tag name '" + tagCode + "'");
                continue;
            }
            // The tags "cd", "ed" and "med" carry epoch seconds; for example, "86400" becomes
            // 86400000 ms before yyyyMMdd formatting.
            boolean decodeToDate = tagCode.equals("cd") || tagCode.equals("ed") || tagCode.equals("med");
            // Some stuff needs converting
            if (decodeToDate) {
                long seconds = Long.parseLong(tagValue);
                tagValue = dateFormat.format(new java.util.Date(seconds * 1000L));
            }
            list.add(new LicenseTag(tagCode, tagValue));
        }
        // The collected tags are encoded into the license string by LicenseEncoder.
        LicenseKey key = new LicenseKey(list.toArray(new LicenseTag[0]));
        String licenseString = LicenseEncoder.encode(key);
        return licenseString;
    }

    /**
     * Wraps one decoded reply, online or from a dongle key, and derives from it the license
     * string, status, lease data and renewal times.
     */
    static class ActivationResponse {

        public static final String STATUS_OK = "ok";
        public static final String STATUS_TIME_DEVIATION = "timeDeviation";
        public static final String STATUS_INVALID_ACTIVATION_KEY = "licenseInvalidActivationKey";
        public static final String STATUS_ACTIVATION_CANCELED = "licenseActivationCanceled";
        public static final String STATUS_ACTIVATION_NOT_STARTED = "licenseActivationNotStarted";
        public static final String STATUS_ACTIVATION_EXPIRED = "licenseActivationExpired";
        public static final String STATUS_PRODUCT_ID_MISMATCH = "licenseProductIdMismatch";
        public static final String STATUS_DEVELOPER_ID_MISMATCH = "licenseDeveloperIdMismatch";
        public static final String STATUS_CONCURRENT_USERS_EXCEEDED = "licenseConcurrentUsersExceeded";
        public static final String STATUS_PRODUCT_INVALID = "licenseProductInvalid";
        public static final String STATUS_COMMUNICATION_ERROR = "serviceCommunicationError";
        public static final String STATUS_MAINTENANCE_EXPIRED = "licenseMaintenanceExpired";
        public static final String STATUS_INVALID_RESPONSE = "statusInvalidResponse";

        /**
         * Either "online" or "dongle"; closeLease and the renewal times only apply to "online".
         */
        protected String type;
        /**
         * For online replies this is the decrypted plaintext; for dongle keys it is the embedded
         * "ar" text.
         */
        protected String responseString;
        protected DataKey responseKey;
        protected String licenseString;
        /**
         * Null unless the key is valid and of online type.
         */
        protected long[] renewTimes = null;

        protected ActivationResponse(String type, String productId, String activationKey, String response, DataKey responseKey) {
            this.type = type;
            this.responseString = response;
            this.responseKey = responseKey;
            // Built eagerly, so getLicenseString on the type never has to re-parse the tags.
            this.licenseString = buildLicenseString(this.responseKey);
            // Event times are used for online keys only
            this.renewTimes = null;
            if (isValid() && type.equals("online")) {
                // For a lease expiring 1,000,000 ms from now, the times are now+800,000,
                // now+900,000, now+980,000 and now+1,020,000; the last one lies after expiry.
                long now = new Date().getTime();
                long expiryDate = getLeaseExpiryDate().getTime();
                long milli = expiryDate - now;
                // The expiry difference must be larger than zero.
                if ((expiryDate != 0) && (milli > 0)) {
                    renewTimes = new long[]{now + (long) (milli * 0.80), now + (long) (milli * 0.90), now + milli - 20 * 1000,
                            now + milli + 20 * 1000};
                }
            }
        }

        /**
         * Returns the raw response string.
         */
        protected String getResponseString() {
            return responseString;
        }

        /**
         * Returns the decoded response key.
         */
        protected DataKey getResponseKey() {
            return responseKey;
        }

        /**
         * Returns a license decoded from the portions of the response key
         */
        protected String getLicenseString() {
            return licenseString;
        }

        /**
         * Both a missing decoded key and a missing statusCode child give STATUS_INVALID_RESPONSE.
         */
        protected String getStatusCode() {
            if (responseKey != null) {
                return responseKey.getChildValue("statusCode", STATUS_INVALID_RESPONSE);
            } else {
                return STATUS_INVALID_RESPONSE;
            }
        }

        /**
         * An absent leaseId and the literal text "null" both give null, so neither is sent back as
         * a lease id.
         */
        protected String getLeaseId() {
            String value = responseKey.getChildValue("leaseId", null);
            if (value == null) {
                return null;
            } else if (value.equals("null")) {
                return null;
            } else {
                return value;
            }
        }

        /**
         * Returns the creation date of the activation response.
         */
        protected Date getCreationDate() {
            // Reads the "cd" tag under licenseTags as epoch seconds and converts it to
            // milliseconds.
            if (responseKey == null) {
                return null;
            }
            DataKey licenseTags = responseKey.getChild("licenseTags");
            String date = licenseTags.getChildValue("cd", null);
            if (date == null) {
                return null;
            }
            long milli = Long.parseLong(date) * 1000L;
            return new java.util.Date(milli);
        }

        protected Date getLeaseCreationDate() {
            if (responseKey == null) {
                return null;
            }
            // leaseCreate is in epoch seconds, multiplied by 1000 for Date.
            String date = responseKey.getChildValue("leaseCreate", null);
            if (date == null) {
                return null;
            }
            long milli = Long.parseLong(date) * 1000L;
            return new java.util.Date(milli);
        }

        protected Date getLeaseExpiryDate() {
            if (responseKey == null) {
                return null;
            }
            // leaseExpiry is in epoch seconds; the constructor turns it into the renewal schedule.
            String date = responseKey.getChildValue("leaseExpiry", null);
            if (date == null) {
                return null;
            }
            long milli = Long.parseLong(date) * 1000L;
            return new java.util.Date(milli);
        }

        protected String getStatusDetail() {
            if (responseKey != null) {
                return responseKey.getChildValue("statusDetail", null);
            } else {
                return null;
            }
        }

        /**
         * Only "ok" is valid, so a response without a decoded key is never valid.
         */
        protected boolean isValid() {
            String statusCode = getStatusCode();
            return statusCode.equals(ActivationResponse.STATUS_OK);
        }

        protected String getProductLatestVersion() {
            if (responseKey != null) {
                return responseKey.getChildValue("productLatestVersion", null);
            } else {
                return null;
            }
        }

        protected Boolean getProductLatestVersionAccess() {
            if (responseKey != null) {
                String s = responseKey.getChildValue("productLatestVersionAccess", null);
                if (s == null) {
                    return null;
                }
                // A missing value returns null above, while a present value goes through
                // Numbers.getBoolean with false as the fallback.
                return Numbers.getBoolean(s, false);
            } else {
                return null;
            }
        }

    }

}
