/*
 * Checks, when the application first becomes active, that the bundled licence asset matches this
 * build, and otherwise shows an evaluation notice. The singleton registers for the became-active
 * notification when it is constructed. Its handler runs the check and then unregisters, so later
 * activations do not repeat it. The check reads a plist-style XML licence and collects the
 * operating system, licence type, bundle identifier, expiry date and signature. It compares these
 * with the running app and verifies an RSA signature over a slash-joined message built from the
 * same fields. Any failure logs a reason and falls through to a toast that is shown repeatedly for
 * a few seconds.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.Node;

class LicenceManager {

    private static LicenceManager instance = null;

    /**
     * Creates the one instance on first call; Application's static field calls this, so the
     * observer is registered when that class loads.
     */
    static LicenceManager getInstance() {
        if (instance == null)
            instance = new LicenceManager();

        return instance;
    }

    private LicenceManager() {
        // The observer method is given by name, so this string must match the private
        // startupNotification method below.
        NotificationCenter.addObserver(this, "startupNotification", Application.DidBecomeActiveNotification, null);
    }

    private void startupNotification() {
        checkLicence();

        // Unregistering after the first check keeps later returns to the foreground from running
        // it again.
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
    }

    private void checkLicence() {
        /*
         * The public key to verify the signature
         */
        String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCyohh/FVA1vBQ32cORR/ObcMV9mc3teI+7V6DaxA4rU+/7mNq1+LOTFJwyUK087ub6ZXA8kSPFPFDDq1j9YKBGimeR/iiqavlJxe6o7IkuDNqrNHornjxVGHGtEt+60T5T11UCE80LEkPFI7UGswWWs3g3wwM2MCV02AFAsTn/EwIDAQAB";

        // This flag only tracks whether the file was readable and had every required field; the
        // content checks come later.
        boolean valid = true;

        // Fields in the licence file
        String licenseos = null;
        String licensetype = null;
        String licenseid = null;
        Date expiredate = null;
        String signature = null;

        byte[] licenceData;

        licenceData = DataUtils.dataWithContentsOfURL(URLUtils.URLWithString("file:///android_asset/Pugpig.licence"));
        if (licenceData == null)
            valid = false;
        else {
            XMLDOMParser parser = (XMLDOMParser)new XMLDOMParser().initWithData(licenceData);

            String key = null;
            // Walks the children of the root dict as key/value element pairs; for example
            // <key>KGLicenceType</key><string>Pro</string> sets licensetype to "Pro". Non-element
            // nodes such as whitespace text are skipped.
            Node n = parser.nodeFromQuery("/plist/dict");
            if (n != null)
                n = n.getFirstChild();

            while (n != null) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    String name = n.getNodeName();

                    // A key is taken only when none is pending; a second key in a row falls to the
                    // final else and stops the walk.
                    if (key == null && name.equals("key"))
                        key = n.getTextContent();
                    else if (name.equals("string") || name.equals("data") || name.equals("date")) {
                        String value = n.getTextContent();

                        if (key != null) {
                            // An unknown key stops the walk, so any fields after it stay null. The
                            // expiry is parsed as a Date from the value node itself.
                            if      (key.equals("KGOperatingSystem"))   licenseos = value;
                            else if (key.equals("KGLicenceType"))       licensetype = value;
                            else if (key.equals("KGBundleIdentifier"))  licenseid = value;
                            else if (key.equals("KGExpiryDate"))        expiredate = parser.dateFromQuery(".", n);
                            else if (key.equals("KGSignature"))         signature = value;
                            else
                                break;
                        }

                        // Clears the pending key so the next element must be a key again; a value
                        // that arrives with no pending key is ignored.
                        key = null;
                    }
                    else
                        break;
                }

                n = n.getNextSibling();
            }
        }

        // Expiry is optional, but the other four fields are required, and a missing one marks the
        // licence invalid.
        if (licenseos == null) {
            valid = false;
        }
        else if (licensetype == null) {
            valid = false;
        }
        else if (licenseid == null) {
            valid = false;
        }
        else if (signature == null) {
            valid = false;
        }

        // The edition is inferred from whether the DocumentManager class can be loaded.
        String type = isLive() ? "Live" : "Pro";
        String bundleid = Application.context().getPackageName();
        // The build date is the timestamp of classes.dex inside the installed APK.
        Date buildDate = getBuildDate();

        // Checks run in order and only the first failure is logged. The expiry check applies only
        // when the licence has an expiry date, and it compares that date with the build date, not
        // the current time.
        if (!valid)
            Helper.Log("Licence file missing or corrupted");
        else if (!licenseos.equals("Android"))
            Helper.Log("Licence not valid for Android");
        else if (!licensetype.equals(type))
            Helper.Log("Licence not valid for Pugpig %s", type);
        else if (!licenseid.equals(bundleid))
            Helper.Log("Licence not valid for bundle id %s", bundleid);
        else if (expiredate != null && buildDate.after(expiredate))
            Helper.Log("Licence expired");
        else {
            // The expiry is formatted in UTC with a fixed pattern so the rebuilt message matches
            // the signed one exactly; a licence without expiry yields for example
            // "my.bundle/perpetual/Android/Live".
            TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
            GregorianCalendar gregorianCalendar = new GregorianCalendar(utcTimeZone, Locale.US);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            dateFormatter.setTimeZone(utcTimeZone);
            dateFormatter.setCalendar(gregorianCalendar);

            String date = expiredate != null ? dateFormatter.format(expiredate) : "perpetual";
            String message = String.format("%s/%s/%s/%s", licenseid, date, licenseos, licensetype);

            // A valid signature returns early; every other path reaches the toast below.
            if (validateMessage(publickey, message, signature)) {
                // Licence is OK
                return;
            }
            else
                Helper.Log("Licence signature failure");
        }

        Context context = Application.context();
        String str = "This app is built using an evaluation copy of Pugpig. For information on getting a full licence, visit our website at licensing-info.example/licensing";
        final Toast dlg = Toast.makeText(context, str, Toast.LENGTH_LONG);
        dlg.setGravity(Gravity.CENTER, 0, 0);

        // Calls show on each one-second tick and again at finish, keeping the notice on screen for
        // about three seconds.
        new CountDownTimer(3000, 1000) {
            public void onTick(long millisUntilFinished) {dlg.show();}
            public void onFinish() {dlg.show();}
        }.start();
    }

    private boolean isLive() {
        try {
            Class.forName("com.altero.pugpig.net.DocumentManager");
            return true;
        }
        catch (ClassNotFoundException ex) {
            // Class not found
            return false;
        }
    }

    private Date getBuildDate() {
        try {
            PackageManager pm = Application.context().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(Application.context().getPackageName(), 0);
            // Any exception here, including a missing classes.dex entry, gives a null date.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");

            long time = ze.getTime();

            return new Date(time);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Decodes the Base64 X.509 public key, then verifies a SHA1withRSA signature over the message
     * bytes in the platform default charset.
     */
    private boolean validateMessage(String key, String message, String signature)
    {
        PublicKey publicKey = null;

        try {
            // Base64.decode throws IllegalArgumentException on bad input, which is caught below as
            // a malformed key.
            byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException ex) {
            // RSA algorithm not available
            Helper.Log("Licence key algorithm unavailable");
            return true;
        }
        catch (InvalidKeySpecException ex) {
            // Key was produced but wasn't valid
            Helper.Log("Licence key invalid");
            return false;
        }
        catch (IllegalArgumentException ex) {
            // Key was corrupted
            Helper.Log("Licence key malformed");
            return false;
        }

        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initVerify(publicKey);
            s.update(message.getBytes());
            // The signature is Base64 too, and a decode failure lands in the
            // IllegalArgumentException handler.
            return s.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (NoSuchAlgorithmException ex) {
            // Signature algorithm not available
            Helper.Log("Licence signature algorithm unavailable");
            return true;
        }
        catch (InvalidKeyException ex) {
            // Key was produced but wasn't valid
            Helper.Log("Licence key invalid");
        }
        catch (SignatureException ex) {
            // Signature was corrupted
            Helper.Log("Licence signature malformed");
        }
        catch (IllegalArgumentException ex) {
            // Signature wasn't base64 encoded
            Helper.Log("Licence signature malformed");
        }

        // Reached only after one of the logged key or signature failures.
        return false;
    }
}
